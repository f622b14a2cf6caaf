// Stand-in for Google Play services tasks (not served here): called members only.
package com.google.android.gms.tasks;

import android.os.Looper;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class Tasks {

    private Tasks() {
    }

    /**
     * Blocks until task completes or timeout passes, then returns its result.
     *
     * @throws IllegalStateException when called on the main looper thread
     * @throws ExecutionException    when the task failed; its cause is the task's exception
     * @throws CancellationException when the task was canceled
     * @throws InterruptedException  when the wait is interrupted
     * @throws TimeoutException      when the task has not completed within timeout
     */
    public static <TResult> TResult await(Task<TResult> task, long timeout, TimeUnit unit)
            throws ExecutionException, InterruptedException, TimeoutException {
        Looper mainLooper = Looper.getMainLooper();
        if (mainLooper != null && mainLooper == Looper.myLooper()) {
            throw new IllegalStateException("Must not be called on the main application thread");
        }
        if (task == null) {
            throw new NullPointerException("Task must not be null");
        }
        if (unit == null) {
            throw new NullPointerException("TimeUnit must not be null");
        }

        if (!task.isComplete()) {
            CountDownLatch completed = new CountDownLatch(1);
            task.addOnCompleteListener(Runnable::run, completedTask -> completed.countDown());
            if (!completed.await(timeout, unit)) {
                throw new TimeoutException("Timed out waiting for Task");
            }
        }
        return outcome(task);
    }

    private static <TResult> TResult outcome(Task<TResult> task) throws ExecutionException {
        if (task.isSuccessful()) {
            return task.getResult();
        }
        if (task.isCanceled()) {
            throw new CancellationException("Task is already canceled");
        }
        throw new ExecutionException(task.getException());
    }
}
