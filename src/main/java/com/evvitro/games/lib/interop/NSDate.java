package com.evvitro.games.lib.interop;

/**
 * Time functions in seconds. The reference date is 2001-01-01 00:00 UTC, 978307200 s after 1970.
 */
public class NSDate {
    private static final double referenceDateOffset = 978307200.0;

    /**
     * Seconds since the reference date; kept for dates made by distantPast.
     */
    private final double timeIntervalSinceReferenceDate;

    private NSDate(double timeIntervalSinceReferenceDate) {
        this.timeIntervalSinceReferenceDate = timeIntervalSinceReferenceDate;
    }

    /**
     * The year 1 (Foundation's distantPast). Note that calling the static
     * timeIntervalSinceReferenceDate() through it still gives the current time.
     */
    public static NSDate distantPast() {
        return new NSDate(-63114076800.0);
    }

    /**
     * Current time in seconds since the reference date.
     */
    public static double timeIntervalSinceReferenceDate() {
        return System.currentTimeMillis() / 1000.0 - referenceDateOffset;
    }

    /**
     * Current time in seconds since 1970-01-01 UTC.
     */
    public static double NSTimeIntervalSince1970() {
        return System.currentTimeMillis() / 1000.0;
    }
}
