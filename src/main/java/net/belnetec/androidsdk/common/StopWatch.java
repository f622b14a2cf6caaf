/*
 * Accumulates elapsed wall-clock time over any number of start/stop runs; a repeated start or stop
 * is ignored.
 */
package net.belnetec.androidsdk.common;

import java.util.Date;

@SuppressWarnings({"unused", "WeakerAccess"})
public class StopWatch
{
	private long _duration;
	private boolean _running;
	private long _started;

	public StopWatch()
	{

	}

	public void start()
	{
		if (isRunning())
			return;

		_started = System.currentTimeMillis();
		_running = true;
	}

	public void stop()
	{
		if (!isRunning())
			return;

		// Adds this run to the earlier ones, so runs of 200 and 300 ms give 500.
		_duration += System.currentTimeMillis() - _started;
		_running = false;
	}

	public boolean isRunning()
	{
		return _running;
	}

	public long getDuration()
	{
		return isRunning() ? _duration + System.currentTimeMillis() - _started : _duration;
	}

	public Date getStartedDate()
	{
		return new Date(_started);
	}

	public Date getFinishedDate()
	{
		// Derived as the latest start plus the accumulated duration of all runs.
		return isRunning() ? null : new Date(_started + _duration);
	}

	@Override
	public String toString()
	{
		// A zero start time is taken to mean start was never called.
		return new StringBuilder()
			.append("{")
			.append(_started == 0 ? "not started" : getStartedDate().toString() + (isRunning() ? ", still running" : " - " + getFinishedDate().toString()))
			.append("}")
			.toString();
	}
}
