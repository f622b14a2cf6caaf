/*
 * Folds both callbacks into onTaskFinished: success gives true and a null error, and failure gives
 * false and the error text.
 */
package net.belnetec.androidsdk.common;

public abstract class AsyncTaskListenerSimple implements AsyncTaskListener
{
    @Override
    public final void onTaskSucceeded()
    {
        onTaskFinished(true, null);
    }

    @Override
    public final void onTaskFailed(String error)
    {
        onTaskFinished(false, error);
    }

    public abstract void onTaskFinished(boolean success, String error);
}
