package net.belnetec.androidsdk.common;

/**
 * Callback for a task without a result. The game implements it.
 */
public interface AsyncTaskListener {
    void onTaskSucceeded();

    void onTaskFailed(String error);
}
