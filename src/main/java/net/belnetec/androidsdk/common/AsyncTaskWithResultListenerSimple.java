/*
 * Merges both result callbacks into onTaskFinished: success passes true, the value and a null
 * message, and failure passes false, a null value and the error.
 */
package net.belnetec.androidsdk.common;

public abstract class AsyncTaskWithResultListenerSimple<E> implements AsyncTaskWithResultListener<E>
{
    @Override
    public final void onTaskSucceeded(E value)
    {
        onTaskFinished(true, value, null);
    }

    @Override
    public final void onTaskFailed(String error)
    {
        onTaskFinished(false, null, error);
    }

    public abstract void onTaskFinished(boolean success, E value, String message);
}
