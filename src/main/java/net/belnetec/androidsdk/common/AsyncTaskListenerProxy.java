/*
 * Wraps an AsyncTaskListener so that each outcome is first recorded on an optional QueryLogger and
 * then forwarded to the wrapped listener, which may be null. With a Handler, the listener call is
 * posted to the Handler's thread while logging still happens at once on the calling thread;
 * without one, both happen inline.
 */
package net.belnetec.androidsdk.common;

import android.os.Handler;

public class AsyncTaskListenerProxy implements AsyncTaskListener
{
    @Override
    public void onTaskSucceeded()
    {
        // Logging happens before forwarding, so the log entry exists even when the listener is
        // null or its call is still queued on the Handler.
        if (mLogger != null)
            mLogger.success();

        if (mListener != null)
        {
            if (mHandler != null)
            {
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mListener.onTaskSucceeded();
                    }
                });
            }
            else
            {
                mListener.onTaskSucceeded();
            }
        }
    }

    @Override
    public void onTaskFailed(final String message)
    {
        if (mLogger != null)
            mLogger.failure(message);

        if (mListener != null)
        {
            if (mHandler != null)
            {
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mListener.onTaskFailed(message);
                    }
                });
            }
            else
            {
                mListener.onTaskFailed(message);
            }
        }
    }

    public void onTaskFailed(Exception ex)
    {
        // Passes getLocalizedMessage through unchanged, which may be null, with no fallback text.
        onTaskFailed(ex.getLocalizedMessage());
    }

    public AsyncTaskListenerProxy(AsyncTaskListener listener)
    {
        mListener = listener;
        mLogger = null;
        mHandler = null;
    }

    public AsyncTaskListenerProxy(AsyncTaskListener listener, Handler handler)
    {
        mListener = listener;
        mLogger = null;
        mHandler = handler;
    }

    public AsyncTaskListenerProxy(AsyncTaskListener listener, QueryLogger logger)
    {
        mListener = listener;
        mLogger = logger;
        mHandler = null;
    }

    public AsyncTaskListenerProxy(AsyncTaskListener listener, QueryLogger logger, Handler handler)
    {
        mListener = listener;
        mLogger = logger;
        mHandler = handler;
    }

    private AsyncTaskListener mListener;
    private QueryLogger mLogger;
    private Handler mHandler;
}
