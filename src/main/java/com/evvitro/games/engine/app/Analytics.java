/*
 * Sends analytics events, exceptions and timings through MainActivity's tracker. Each helper posts
 * its work to the activity's UI thread and returns at once. Any exception raised while sending is
 * caught and logged with D.error, so it never reaches the caller. The Once variants store a flag
 * named "GA_" plus the key in user data and send only while that flag is unset. The flag is saved
 * before the send, so a send that throws still counts as done.
 */
package com.evvitro.games.engine.app;

import com.evvitro.games.brickbreaker.MainActivity;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.engine.user.STUserDataManager;

public class Analytics {

    /**
     * Returns before the event is sent; the category and action are captured and passed to the
     * tracker later on the UI thread.
     */
    public static void sendEvent(final String category, final String action) {
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    MainActivity.instance.sendTrackerEvent(category, action);
                } catch (Exception e) {
                    D.error(e);
                }
            }
        });
    }

    /**
     * For example, key "tutorial" checks and sets "GA_tutorial"; after the first call has run,
     * later calls with that key send nothing.
     */
    public static void sendEventOnce(final String key, final String category, final String action) {
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The flag is read and written inside the posted task, so calls posted before
                    // the first task runs all see it only after that task sets it.
                    boolean v = STUserDataManager.loadBoolean("GA_" + key, false);
                    if (!v) {
                        STUserDataManager.save("GA_" + key, true, true);
                        MainActivity.instance.sendTrackerEvent(category, action);
                    }
                } catch (Exception e) {
                    D.error(e);
                }
            }
        });
    }

    public static void sendException(final Exception e) {
        // A null exception is ignored; otherwise its message and stack trace are sent.
        if (e != null) {
            MainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        MainActivity.instance.sendTrackerException(e.getMessage(), e.getStackTrace());
                    } catch (Exception e) {
                        D.error(e);
                    }
                }
            });
        }
    }

    public static void sendException(final String message, final StackTraceElement[] stackTrace) {
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sends a message with a stack trace the caller supplies, without needing an
                    // Exception object.
                    MainActivity.instance.sendTrackerException(message, stackTrace);
                } catch (Exception e) {
                    D.error(e);
                }
            }
        });
    }

    public static void sendException(final String message) {
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    MainActivity.instance.sendTrackerException(message);
                } catch (Exception e) {
                    D.error(e);
                }
            }
        });
    }

    /**
     * Uses the same "GA_" flag names as sendEventOnce, so one key used in both methods lets only
     * the first send happen.
     */
    public static void sendExceptionOnce(final String key, final String message) {
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean v = STUserDataManager.loadBoolean("GA_" + key, false);
                    if (!v) {
                        STUserDataManager.save("GA_" + key, true, true);
                        MainActivity.instance.sendTrackerException(message);
                    }
                } catch (Exception e) {
                    D.error(e);
                }
            }
        });
    }

    public static void sendTiming(final String category, final String name, final long time) {
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The time is sent as the third argument of an event call rather than through
                    // a separate timing call.
                    MainActivity.instance.sendTrackerEvent(category, name, time);
                } catch (Exception e) {
                    D.error(e);
                }
            }
        });
    }

}
