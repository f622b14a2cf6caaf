// Stand-in for Huawei HMF tasks (not served here): called members only.
// Every task is already complete when handed out; as with the real tasks, a listener added
// without an executor runs on the main thread: it is posted to the main looper.
package com.huawei.hmf.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Task<TResult> {

    private final TResult result;
    private final Exception exception;

    private Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** Used by the stand-ins to hand out a task that has succeeded with the given result. */
    public static <T> Task<T> forResult(T result) {
        return new Task<T>(result, null);
    }

    /** Used by the stand-ins to hand out a task that has failed with the given exception. */
    public static <T> Task<T> forException(Exception exception) {
        if (exception == null) {
            throw new IllegalArgumentException("exception is null");
        }
        return new Task<T>(null, exception);
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public TResult getResult() {
        if (exception != null) {
            throw new IllegalStateException("Task failed", exception);
        }
        return result;
    }

    public Exception getException() {
        return exception;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (exception == null) {
            onMainThread(() -> listener.onSuccess(result));
        }
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (exception != null) {
            onMainThread(() -> listener.onFailure(exception));
        }
        return this;
    }

    private static void onMainThread(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
