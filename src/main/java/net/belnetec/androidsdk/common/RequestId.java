/*
 * Issues ids: a positive argument is kept and returned, otherwise the last id plus one.
 */
package net.belnetec.androidsdk.common;

public class RequestId
{
	private static int mLastRequestId;

	public static int obtainId()
	{
		return  obtainId(-1);
	}

	public static int obtainId(int requestId)
	{
		if (requestId <= 0)
			requestId = mLastRequestId + 1;

		mLastRequestId = requestId;
		return mLastRequestId;
	}
}
