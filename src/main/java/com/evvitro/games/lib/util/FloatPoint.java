/*
 * Mutable 2D point with in-place arithmetic and a binary form of two floats, x then y. add, sub,
 * mul and scl change this object and return it for chaining. The New variants apply the same
 * operation to a fresh copy built with the copy constructor and leave this point unchanged. copy,
 * cpyPool and cpy(dst) differ only in where the result comes from: P.floatPointPWP, P.FP, or an
 * object the caller owns.
 */
package com.evvitro.games.lib.util;

import com.badlogic.gdx.math.Vector2;
import com.evvitro.games.engine.app.STAppConfig;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;

public class FloatPoint {
    static UsageTracker usageTracker;
    /**
     * A scratch array reused by asArray, so each call returns the same array and overwrites what
     * an earlier call returned.
     */
    float val[] = new float[2];
    public float x, y;

    /**
     * Counts only no-argument constructions; the value and copy constructors skip both this count
     * and the usage tracker.
     */
    public static long count = 0;

    public FloatPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public FloatPoint(FloatPoint fp) {
        this(fp.x, fp.y);
    }

    public FloatPoint() {
        count++;
        if (STAppConfig.COLLECT_USAGE) {
            if (usageTracker == null)
                usageTracker = new UsageTracker("FloatPoint");
            usageTracker.registerNew();
        }
    }

    public float[] asArray() {
        val[0] = x;
        val[1] = y;
        return val;
    }

    public FloatPoint set(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }

    public FloatPoint set(FloatPoint other) {
        x = other.x;
        y = other.y;
        return this;
    }

    public FloatPoint set(Vector2 vector2) {
        x = vector2.x;
        y = vector2.y;
        return this;
    }

    public FloatPoint copy() {
        return P.floatPointPWP.next(x, y);
    }

    public FloatPoint cpy(FloatPoint dst) {
        return dst.set(x, y);
    }

    public FloatPoint cpyPool() {
        return P.FP.next(x, y);
    }

    /**
     * Reads x then y, matching saveToData. The result is a new object from the two-argument
     * constructor, not a pooled one.
     */
    public static FloatPoint fromData(NSData nsdata, IntRef offset) {
        D.ef("nsdata-enabled", false, " <FP> ");
        D.forceAppend(",");
        FloatPoint res = new FloatPoint(
                nsdata.getFloat(offset),
                nsdata.getFloat(offset)
        );
        D.dontForceAppend();
        D.ef("nsdata-enabled", true);
        return res;
    }

    public void saveToData(NSMutableData data) {
        D.ef("nsdata-enabled", false, " <FP> ");
        D.forceAppend(",");
        data.appendFloat(x);
        data.appendFloat(y);
        D.dontForceAppend();
        D.ef("nsdata-enabled", true);
    }

    public FloatPoint add(FloatPoint o) {
        return add(o.x, o.y);
    }

    public FloatPoint sub(FloatPoint o) {
        return sub(o.x, o.y);
    }

    public FloatPoint mul(FloatPoint o) {
        return mul(o.x, o.y);
    }

    /**
     * Scales both axes by s, so (2, 3).scl(2) gives (4, 6).
     */
    public FloatPoint scl(float s) {
        return mul(s, s);
    }

    public FloatPoint add(float dx, float dy) {
        x += dx;
        y += dy;
        return this;
    }

    public FloatPoint sub(float dx, float dy) {
        x -= dx;
        y -= dy;

        return this;
    }

    /**
     * Multiplies each axis separately rather than taking a dot product, so (2, 3).mul(4, 5) gives
     * (8, 15).
     */
    public FloatPoint mul(float dx, float dy) {
        x *= dx;
        y *= dy;

        return this;
    }

    public FloatPoint addNew(FloatPoint o) {
        return addNew(o.x, o.y);
    }

    public FloatPoint subNew(FloatPoint o) {
        return subNew(o.x, o.y);
    }

    public FloatPoint mulNew(FloatPoint o) {
        return mulNew(o.x, o.y);
    }

    public FloatPoint addNew(float dx, float dy) {
        // Built through the copy constructor, so the result is neither counted nor tracked.
        return new FloatPoint(this).add(dx, dy);
    }

    public FloatPoint subNew(float dx, float dy) {
        return new FloatPoint(this).sub(dx, dy);
    }

    public FloatPoint mulNew(float dx, float dy) {
        return new FloatPoint(this).mul(dx, dy);
    }

    public FloatPoint sclNew(float f) {
        return new FloatPoint(this).scl(f);
    }

    @Override
    public String toString() {
        // Prints as, for example, FP:2.0,3.0.
        return "FP:" + x + "," + y;
    }
}
