/*
 * Records a task's outcome on an optional QueryLogger, then forwards it to an optional listener;
 * both run inline on the calling thread.
 */
package net.belnetec.androidsdk.common;

public class AsyncTaskWithResultListenerProxy<E> implements AsyncTaskWithResultListener<E>
{
    @Override
    public void onTaskSucceeded(E value)
    {
        if (mLogger != null)
            mLogger.success();

        if (mListener != null)
            mListener.onTaskSucceeded(value);
    }

    /**
     * The message goes only to the logger; the listener receives just the value.
     */
    public void onTaskSucceeded(E value, String message)
    {
        if (mLogger != null)
            mLogger.success(message);

        if (mListener != null)
            mListener.onTaskSucceeded(value);
    }

    @Override
    public void onTaskFailed(String message)
    {
        if (mLogger != null)
            mLogger.failure(message);

        if (mListener != null)
            mListener.onTaskFailed(message);
    }

    public void onTaskFailed(Exception ex)
    {
        // Falls back from the localized message to the plain message and then to a fixed text, so
        // this path never passes a null message on.
        String msg = ex.getLocalizedMessage();

        if (msg == null)
            msg = ex.getMessage();

        if (msg == null)
            msg = "Unspecified error";

        onTaskFailed(msg);
    }

    public AsyncTaskWithResultListenerProxy(AsyncTaskWithResultListener<E> listener)
    {
        mListener = listener;
        mLogger = null;
    }

    public AsyncTaskWithResultListenerProxy(AsyncTaskWithResultListener<E> listener, QueryLogger logger)
    {
        mListener = listener;
        mLogger = logger;
    }

    private AsyncTaskWithResultListener<E> mListener;
    private QueryLogger mLogger;
}
