package com.evvitro.games.lib.uiutil;

/**
 * Tuning values for the continuous swipe recognizer.
 */
public class UIUtil {
    public static final float continuousSwipeGestureRecognizerMaxTime = (float)0.4;
    public static final float continuousSwipeGestureRecognizerMinOffset = (float)30;
    /**
     * Kept as a float but always cast to int where it sizes or wraps the buffer.
     */
    public static final float continuousSwipeGestureRecognizerMaxPoints = (float)120;
}
