package com.evvitro.games.lib.interop;

import com.evvitro.games.lib.util.FloatPoint;

/**
 * CoreGraphics point: a FloatPoint whose copy and set stay CGPoints.
 */
public class CGPoint extends FloatPoint {
    /**
     * Shared instance: changing it through set or setLocal changes it for every user.
     */
    public static final CGPoint CGPointZero = new CGPoint(0, 0);

    public CGPoint() {
        super();
    }

    public CGPoint(float x, float y) {
        super(x, y);
    }

    /**
     * The doubles are narrowed to float, so precision beyond float is lost.
     */
    public static CGPoint CGPointMake(double x, double y) {
        return new CGPoint((float) x, (float) y);
    }

    /**
     * A new point, not a pooled one, so it can be kept.
     */
    @Override
    public CGPoint copy() {
        return new CGPoint(x, y);
    }

    public CGPoint set(CGPoint other) {
        x = other.x;
        y = other.y;
        return this;
    }

    /**
     * Changes this point rather than making a new one, unlike CGPointMake.
     */
    public CGPoint setLocal(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }
}
