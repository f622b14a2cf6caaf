/*
 * Lazily creates one shared executor whose cached thread pool takes its threads from
 * LowPriorityThreadFactory; execute submits each runnable and returns without waiting.
 */
package net.belnetec.androidsdk.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestExecutor
{
	private static RequestExecutor _instance;

	private ExecutorService _executor;

	public static synchronized RequestExecutor instance()
	{
		if (_instance == null)
			_instance = new RequestExecutor();

		return _instance;
	}

	public void execute(Runnable request)
	{
		_executor.submit(request);
	}

	private RequestExecutor()
	{
		_executor = Executors.newCachedThreadPool(new LowPriorityThreadFactory());
	}
}
