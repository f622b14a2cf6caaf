/*
 * Logs the life of one numbered query: the constructor formats the message, takes the next id from
 * RequestId and logs the start at debug level, and later calls log progress, warnings, success or
 * failure tagged with that id.
 */
package net.belnetec.androidsdk.common;

public class QueryLogger
{
	private String mMessage;
	private int mId;

	public QueryLogger(final String message, Object... args)
	{
		mMessage = String.format(message, args);
		mId = RequestId.obtainId();

		if (Log.checkLogLevel(LogLevel.Debug))
			Log.fd("%s: %s.", getPrefix(), mMessage);
	}

	public int getId()
	{
		return mId;
	}

	public void success()
	{
		success("Complete successfully.");
	}

	public void success(final String message)
	{
		if (Log.checkLogLevel(LogLevel.Debug))
			Log.fd("%s: %s", getPrefix(), message);
	}

	/**
	 * At debug level the start line already carried the message, so the id prefix is enough;
	 * otherwise no start line was logged, so the message itself is repeated.
	 */
	public void failure(final String message)
	{
		if (Log.checkLogLevel(LogLevel.Debug))
			Log.fe("%s: Failed with error: %s", getPrefix(), message);
		else
			Log.fe("%s failed with error: %s", mMessage, message);
	}

	public void failure(final Exception exception)
	{
		if (Log.checkLogLevel(LogLevel.Debug))
			Log.e(getPrefix() + ": Failed with error: ", exception);
		else
			Log.e(mMessage + " failed with error: ", exception);
	}

	public void debug(final String message)
	{
		if (Log.checkLogLevel(LogLevel.Debug))
			Log.fd("%s: %s", getPrefix(), message);
	}

	public void verbose(final String message)
	{
		if (Log.checkLogLevel(LogLevel.Verbose))
			Log.fv("%s: %s", getPrefix(), message);
	}

	public void warning(final String message)
	{
		if (Log.checkLogLevel(LogLevel.Warn))
			Log.fw("%s: %s", getPrefix(), message);
	}

	private String getPrefix()
	{
		return "Query #" + mId;
	}
}
