/*
 * Wraps Firebase Crashlytics custom keys in a lazily created shared instance whose setters return
 * that instance so calls can be chained. Every setter takes the value first and the key second,
 * the reverse of FirebaseCrashlytics.setCustomKey. Each call catches and discards its own
 * exceptions, so a reporting failure never reaches the caller. Null inputs are recorded as the
 * text "null" rather than skipped.
 */
package com.evvitro.games.lib.faextension;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvitro.games.lib.interop.NSDictionary;
import com.evvitro.games.lib.interop.NSMutableString;

public class FIRCrashlytics {
    private static FIRCrashlytics crashlytics;

    /**
     * Creates the instance on the first call and returns the same object afterwards.
     */
    public static FIRCrashlytics crashlytics() {

        if (crashlytics == null) {
            crashlytics = new FIRCrashlytics();
        }

        return crashlytics;
    }

    public FIRCrashlytics setCustomValue(String value, String key) {
        try {
            FirebaseCrashlytics.getInstance().setCustomKey(key, value);
        } catch (Exception ex) {
        }
        return this;
    }

    public FIRCrashlytics setCustomValue(int value, String key) {
        try {
            FirebaseCrashlytics.getInstance().setCustomKey(key, value);
        } catch (Exception ex) {
        }
        return this;
    }

    public FIRCrashlytics setCustomValue(float value, String key) {
        try {
            FirebaseCrashlytics.getInstance().setCustomKey(key, value);
        } catch (Exception ex) {
        }
        return this;
    }

    public FIRCrashlytics setCustomValue(NSMutableString value, String key) {
        try {
            FirebaseCrashlytics.getInstance().setCustomKey(key, value != null ? value.toString() : "null");
        } catch (Exception ex) {
        }
        return this;
    }

    /**
     * Clearing writes an empty string under the key rather than removing it.
     */
    public FIRCrashlytics clearCustomValue(String key) {
        try {
            FirebaseCrashlytics.getInstance().setCustomKey(key, "");
        } catch (Exception ex) {
        }
        return this;
    }

    public FIRCrashlytics setCustomValueObject(Object value, String key) {
        try {
            if (value == null) {
                FirebaseCrashlytics.getInstance().setCustomKey(key, "null");
            } else {
                FirebaseCrashlytics.getInstance().setCustomKey(key, value.toString());

            }
        } catch (Exception ex) {
        }
        return this;
    }

    /**
     * Records the array length as an integer key, or the text "null" for a null array, so a report
     * can show sizes without the contents.
     */
    public <T> FIRCrashlytics setCustomValueArraySize(T[] value, String key) {
        try {
            if (value == null) {
                FirebaseCrashlytics.getInstance().setCustomKey(key, "null");
            } else {
                FirebaseCrashlytics.getInstance().setCustomKey(key, value.length);
            }
        } catch (Exception ex) {
        }
        return this;
    }

    /**
     * Records one element's text form, or a diagnostic string in its place. For a 3-element array
     * and index 5 the key becomes "index is out of range L: 3 I: 5"; a null element becomes
     * "null".
     */
    public <T> FIRCrashlytics setCustomValueFromArray(T[] value, int index, String key) {
        try {
            if (value == null) {
                FirebaseCrashlytics.getInstance().setCustomKey(key, "array is null");
            } else {
                if (index < 0 || index >= value.length) {
                    FirebaseCrashlytics.getInstance().setCustomKey(key, "index is out of range L: " + value.length + " I: " + index);
                } else {
                    FirebaseCrashlytics.getInstance().setCustomKey(key, value[index] != null ? value[index].toString() : "null");
                }
            }
        } catch (Exception ex) {
        }
        return this;
    }

    /**
     * Accepts an event category, action and arguments; the body is empty.
     */
    public static void sendEventsWithCategory(String category, String action, NSDictionary<String, String> args) {
    }

}
