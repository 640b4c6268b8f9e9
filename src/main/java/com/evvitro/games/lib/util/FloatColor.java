/*
 * Mutable color with four float channels, always written, read and set in the order alpha, red,
 * green, blue. The copy methods differ in where the result lives: cpy draws from P.floatColorPWP,
 * cpyPool from P.FC, and cpy(dst) fills an object the caller passes. Only the no-argument
 * constructor adds to count and, when usage collection is on, registers with the shared tracker.
 */
package com.evvitro.games.lib.util;

import com.evvitro.games.engine.app.STAppConfig;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;

public class FloatColor {

    public float alpha;;
    public float blue;
    public float green;
    public float red;

    public static long count = 0;
    /**
     * Created lazily by the first counted construction and shared by every instance.
     */
    static UsageTracker usageTracker;

    public FloatColor() {
            count++;
            if (STAppConfig.COLLECT_USAGE) {
            if (usageTracker == null)
                usageTracker = new UsageTracker("ByteColor");
            usageTracker.registerNew();
        }
    }

    public FloatColor cpy() {
        return P.floatColorPWP.next(alpha, red, green, blue);
    }

    public FloatColor cpy(FloatColor dst) {
        return dst.set(alpha, red, green, blue);
    }

    public FloatColor cpyPool() {
        return P.FC.next().set(alpha, red, green, blue);
    }

    /**
     * Sets the channels without touching count or the usage tracker.
     */
    public FloatColor(float alpha, float red, float green, float blue) {

        this.alpha = alpha;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public static FloatColor fromData(NSData data, IntRef offset) {
    	// Java evaluates arguments left to right, so the four reads follow the alpha, red, green,
    	// blue order that saveToData writes.
    	return P.floatColorPWP.next(data.getFloat(offset),data.getFloat(offset),data.getFloat(offset),data.getFloat(offset));
    }

    public void saveToData(NSMutableData nsdata) {
        D.ef("nsdata-enabled", false, " <FP> ");
        D.forceAppend(",");

        nsdata.appendFloat(alpha);
        nsdata.appendFloat(red);
        nsdata.appendFloat(green);
        nsdata.appendFloat(blue);

        D.dontForceAppend();
        D.ef("nsdata-enabled", true);
    }

    public FloatColor set(float alpha, float red, float green, float blue) {

        this.alpha = alpha;
        this.red = red;
        this.green = green;
        this.blue = blue;
        return this;
    }

    public FloatColor set(FloatColor c) {

        return set(c.alpha, c.red, c.green, c.blue);
    }
}
