// Stand-in for com.google.android.gms.tasks.Tasks (Google Play services tasks, not served here).
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;

/**
 * Makes and waits for tasks. Tasks here are complete when made, so await never blocks.
 */
public final class Tasks {
    private Tasks() {
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<T>(result, null);
    }

    public static <T> Task<T> forException(Exception e) {
        return new Task<T>(null, e);
    }

    /**
     * The task's result, or an ExecutionException wrapping the failure.
     */
    public static <T> T await(Task<T> task) throws ExecutionException, InterruptedException {
        // No main-thread check here, unlike Play services, which throws there.
        if (!task.isSuccessful()) throw new ExecutionException(task.getException());
        return task.getResult();
    }
}
