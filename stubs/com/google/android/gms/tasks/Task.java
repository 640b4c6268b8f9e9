// Stand-in for com.google.android.gms.tasks.Task (Google Play services tasks, not served here).
package com.google.android.gms.tasks;

/**
 * The outcome of a call. The stand-ins do their work before returning, so every task is already
 * complete: it holds either a result or the exception that failed it.
 */
public class Task<T> {
    private final T result;
    private final Exception exception;

    Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public T getResult() {
        if (exception != null) throw new RuntimeExecutionException(exception);
        return result;
    }

    public Exception getException() {
        return exception;
    }

    /**
     * Tells the listener of the outcome; the task is already complete, so this happens at once.
     */
    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        // Runs at once here; Play services posts it to the main thread.
        listener.onComplete(this);
        return this;
    }
}
