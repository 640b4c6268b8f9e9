// Stand-in for com.google.android.gms.tasks.OnCompleteListener (Google Play services tasks, not served here).
package com.google.android.gms.tasks;

/**
 * Told when a task completes, whether it succeeded or failed.
 */
public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
