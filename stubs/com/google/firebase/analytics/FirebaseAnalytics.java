// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase Analytics, not served here).
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Events kept in memory, in the order logged, and written to the log (Log.d); nothing is sent.
 */
public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private final List<String> eventNames = new ArrayList<String>();
    private final List<Bundle> eventParams = new ArrayList<Bundle>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        // Context is ignored here, unlike Firebase, which uses it.
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        eventNames.add(name);
        eventParams.add(params != null ? new Bundle(params) : null);
        Log.d(TAG, name + " " + params);
    }
}
