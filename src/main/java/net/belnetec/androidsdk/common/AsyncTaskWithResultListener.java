package net.belnetec.androidsdk.common;

/**
 * Callback for a task with a result. The game implements it.
 */
public interface AsyncTaskWithResultListener<E> {
    void onTaskSucceeded(E value);

    void onTaskFailed(String error);
}
