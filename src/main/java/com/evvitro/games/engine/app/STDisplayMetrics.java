/*
 * Extends DisplayMetrics with a realSize Point, starting at 0,0.
 */
package com.evvitro.games.engine.app;

import android.graphics.Point;
import android.util.DisplayMetrics;

public class STDisplayMetrics extends DisplayMetrics {
    public Point realSize = new Point();
}
