// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (Firebase Crashlytics, not served here).
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Crash-report data kept in memory and written to the log (Log.d); nothing is sent. A key set
 * again replaces its value.
 */
public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private final Map<String, String> customKeys = new LinkedHashMap<String, String>();
    private final List<String> logs = new ArrayList<String>();
    private final List<Throwable> exceptions = new ArrayList<Throwable>();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    private synchronized void putKey(String key, String value) {
        // Every key and value is kept whole here with no cap, unlike Firebase Crashlytics, which
        // holds at most 64 custom keys and truncates long values.
        customKeys.put(key, value);
        Log.d(TAG, "key " + key + " = " + value);
    }

    public void setCustomKey(String key, String value) {
        putKey(key, value);
    }

    public void setCustomKey(String key, int value) {
        putKey(key, Integer.toString(value));
    }

    public void setCustomKey(String key, float value) {
        putKey(key, Float.toString(value));
    }

    public synchronized void log(String message) {
        logs.add(message);
        Log.d(TAG, message);
    }

    public synchronized void recordException(Throwable throwable) {
        exceptions.add(throwable);
        Log.d(TAG, "non-fatal exception", throwable);
    }
}
