// Stand-in for com.google.android.gms.tasks.RuntimeExecutionException (Google Play services tasks, not served here).
package com.google.android.gms.tasks;

/**
 * Thrown by Task.getResult on a failed task, wrapping the failure.
 */
public class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}
