/*
 * Provides a lazily created shared instance that owns a default GAITracker, built in the
 * constructor. The static event methods route a category, action and arguments to that tracker.
 * The Object[] overload first wraps the array in an NSDictionary, and both public overloads report
 * any exception through D.error instead of throwing. The tracker-level send methods for events and
 * timings have empty bodies.
 */
package com.evvitro.games.lib.gaiextension;

import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.interop.NSDictionary;
import com.evvitro.games.lib.interop.NSNumber;

public class GAI {
    private static GAI _sharedInstance;
    public double dispatchInterval;
    public boolean trackUncaughtExceptions;
    public boolean dryRun;
    public GAITracker defaultTracker;

    public GAI() {
        defaultTracker = new GAITracker();
    }

    public static GAI sharedInstance() {
        if (_sharedInstance == null) {
            _sharedInstance = new GAI();
        }
        return _sharedInstance;
    }

    public void init() {
    }

    public static void sendEventsToDefaultTrackerWithCategory(String category, String action, Object[] argsArray) {
        try {
            // The conversion to NSDictionary happens inside the try, so a failure while building
            // the dictionary is also reported through D.error.
            sendEventsToDefaultTrackerWithCategory(category, action, new NSDictionary(argsArray));
        } catch (Exception ex) {
            D.error(ex);
        }
    }

    public static void sendEventsToDefaultTrackerWithCategory(String category, String action, NSDictionary args) {
        try {
            // sharedInstance() creates the GAI, and with it the default tracker, if neither exists
            // yet.
            sendEventsToTracker(sharedInstance().defaultTracker, category, action, args);
        } catch (Exception ex) {
            D.error(ex);
        }
    }

    private static void sendTimingsToDefaultTrackerWithCategory(String category, NSNumber time, NSDictionary<String, String> timingParams) {
        sendTimingsToTracker(sharedInstance().defaultTracker, category, time, timingParams);
    }

    private static void sendEventsToTracker(GAITracker tracker, String category, String action, NSDictionary<String, Object> args) {
    }

    private static void sendTimingsToTracker(GAITracker tracker, String category, NSNumber timingTime, NSDictionary<String, String> timingParams) {
    }
}
