package com.evvitro.games.lib.interop;

import java.util.TimeZone;

/**
 * Time zone wrapper over java.util.TimeZone.
 */
public class NSTimeZone {
    private final TimeZone timeZone;

    private NSTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public static NSTimeZone localTimeZone() {
        return new NSTimeZone(TimeZone.getDefault());
    }

    /**
     * Offset from GMT right now, daylight saving included.
     */
    public int secondsFromGMT() {
        return timeZone.getOffset(System.currentTimeMillis()) / 1000;
    }
}
