/*
 * Mutable four-component point with x, y, z and w, stored and loaded as four floats in that order.
 * Both constructors go through the usage tracker when collection is on, because the value
 * constructor calls this() first. copy builds a new instance rather than using a pool, and asArray
 * fills and returns one shared array.
 */
package com.evvitro.games.lib.util;

import com.evvitro.games.engine.app.STAppConfig;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;

public class FloatPoint4D {
    static UsageTracker usageTracker;
    /**
     * Reused by every asArray call on this object, so earlier results are overwritten.
     */
    float val[] = new float[4];
    public float x, y, z, w;

    public FloatPoint4D() {
        if (STAppConfig.COLLECT_USAGE) {
            if (usageTracker == null)
                usageTracker = new UsageTracker("FloatPoint4D");
            usageTracker.registerNew();
        }
    }

    public FloatPoint4D(float x, float y, float z, float w) {
        this();
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    public float[] asArray() {
        val[0] = x;
        val[1] = y;
        val[2] = z;
        val[3] = w;
        return val;
    }

    public static FloatPoint4D fromData(NSData nsdata, IntRef offset) {
        D.ef("nsdata-enabled", false, " <FP4D> ");
        D.forceAppend(",");
        // Java evaluates arguments left to right, so the reads match the x, y, z, w order that
        // saveToData writes.
        FloatPoint4D res = new FloatPoint4D(
                nsdata.getFloat(offset),
                nsdata.getFloat(offset),
                nsdata.getFloat(offset),
                nsdata.getFloat(offset)
        );
        D.dontForceAppend();
        D.ef("nsdata-enabled", true);
        return res;
    }

    public void saveToData(NSMutableData data) {
        D.ef("nsdata-enabled", false, " <FP4D> ");
        D.forceAppend(",");
        data.appendFloat(x);
        data.appendFloat(y);
        data.appendFloat(z);
        data.appendFloat(w);
        D.dontForceAppend();
        D.ef("nsdata-enabled", true);

    }

    public FloatPoint4D copy() {
        return (new FloatPoint4D(x, y, z, w));
    }

    public FloatPoint4D set(float x_, float y_, float z_, float w_) {
        x = x_;
        y = y_;
        z = z_;
        w = w_;

        return this;
    }

    public FloatPoint4D set(FloatPoint4D fp_) {
        x = fp_.x;
        y = fp_.y;
        z = fp_.z;
        w = fp_.w;

        return this;
    }
}
