/*
 * Swipe tuning values: a 0.4 s sample window, a 30 point minimum travel, and 120 ring slots stored
 * as a float and cast to int where used.
 */
package com.evvitro.games.lib.uiutil;

public class UIUtil {
    public static final float continuousSwipeGestureRecognizerMaxTime = 0.4f;
    public static final float continuousSwipeGestureRecognizerMinOffset = 30.0f;
    public static final float continuousSwipeGestureRecognizerMaxPoints = 120.0f;
}
