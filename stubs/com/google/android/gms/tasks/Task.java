// Stand-in for Google Play services tasks (not served here): called members only.
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

/**
 * An asynchronous operation that completes once: successfully with a result, with an exception,
 * or canceled. Subclasses supply the state; Tasks.await waits on it.
 */
public abstract class Task<TResult> {

    public abstract boolean isComplete();

    /**
     * True only when complete with a result.
     */
    public abstract boolean isSuccessful();

    public abstract boolean isCanceled();

    /**
     * The result of a successful task.
     */
    public abstract TResult getResult();

    /**
     * The failure of a task that completed unsuccessfully and was not canceled; null otherwise.
     */
    public abstract Exception getException();

    /**
     * Runs listener on executor once the task completes; at once if it already has.
     */
    public abstract Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener);
}
