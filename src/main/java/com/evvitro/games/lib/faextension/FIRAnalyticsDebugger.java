/*
 * Keeps one shared debugger holding a message string and a saved message count, and reaches it
 * only through static accessors. Each accessor calls sharedDebugger() first, so the instance is
 * created on first use, whichever accessor runs first. Failures are caught inside each accessor:
 * getters fall back to 0 or an empty string, setters ignore the failure, and clearDebugMessages
 * prints the stack trace. debugAtLocation does not touch the shared instance at all; it only
 * writes a formatted line to the Firebase Crashlytics log.
 */
package com.evvitro.games.lib.faextension;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.dispatch_once_t;

import java.util.Locale;

public class FIRAnalyticsDebugger {
    String debugMessages;
    int savedDebugMessageCount;
    static FIRAnalyticsDebugger sharedDebugger;
    static dispatch_once_t onceToken;

    public static FIRAnalyticsDebugger sharedDebugger() {
        // Creation goes through F.dispatch_once keyed by the static onceToken. The callback builds
        // the instance and then resets the count to 0 and the messages to an empty string, so a
        // fresh debugger never starts with a null message string.
        F.dispatch_once(onceToken, new ExtendedRunnable<Object>() {
            @Override
            public void callback() {
                sharedDebugger = new FIRAnalyticsDebugger().init();

                sharedDebugger.savedDebugMessageCount = 0;
                sharedDebugger.debugMessages = "";
            }
        });
        return sharedDebugger;
    }

    /**
     * Returns 0 instead of throwing when the shared debugger cannot be reached.
     */
    public static int savedDebugMessageCount() {
        try {
            return sharedDebugger().savedDebugMessageCount;
        } catch (Exception ex) {
            return 0;
        }
    }

    public static void setSavedDebugMessageCount(int count) {
        try {
            sharedDebugger().savedDebugMessageCount = count;
        } catch (Exception ex) {
        }
    }

    public static String debugMessages() {
        try {
            return sharedDebugger().debugMessages;
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Unlike the other accessors, this one prints the stack trace on failure rather than staying
     * silent; the count is left as it is.
     */
    public static void clearDebugMessages() {
        try {
            FIRAnalyticsDebugger debugger = sharedDebugger();
            debugger.debugMessages = "";
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Locale.US keeps the output the same on every device locale, for example ("Shop", "opened")
     * is logged as "Shop: opened". Any exception from Crashlytics is swallowed so logging never
     * fails the caller.
     */
    public static void debugAtLocation(String location, String message) {
        try {
            FirebaseCrashlytics.getInstance().log(String.format(Locale.US, "%s: %s", location, message));
        } catch (Exception ex) {
        }
    }

    /**
     * Returns this so construction can be chained as new FIRAnalyticsDebugger().init().
     */
    public FIRAnalyticsDebugger init() {
        return this;
    }
}
