/*
 * Mutable 3D point with x, y and z, a reusable array view, and a reader for three floats in x, y,
 * z order. Both constructors register with the usage tracker when collection is on, because the
 * value constructor calls the no-argument one first. copy builds a new tracked instance rather
 * than drawing from a pool.
 */
package com.evvitro.games.lib.util;

import com.evvitro.games.engine.app.STAppConfig;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.NSData;

public class FloatPoint3D {
    static UsageTracker usageTracker;
    /**
     * Shared by asArray across calls, so a returned array changes on the next call.
     */
    float val[] = new float[3];
    public float x, y, z;

    public FloatPoint3D(float x, float y, float z) {
        this();
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public FloatPoint3D() {
        if (STAppConfig.COLLECT_USAGE) {
            if (usageTracker == null)
                usageTracker = new UsageTracker("FloatPoint3D");
            usageTracker.registerNew();
        }
    }

    public float[] asArray() {
        val[0] = x;
        val[1] = y;
        val[2] = z;
        return val;
    }

    public static FloatPoint3D fromData(NSData nsdata, IntRef offset) {
        FloatPoint3D res = new FloatPoint3D(
                nsdata.getFloat(offset),
                nsdata.getFloat(offset),
                nsdata.getFloat(offset)
        );
        return res;
    }

    public FloatPoint3D copy() {
        return (new FloatPoint3D(x, y, z));
    }

    public FloatPoint3D set(FloatPoint3D o) {
        return set(o.x, o.y, o.z);
    }

    public FloatPoint3D set(float x_, float y_, float z_) {
        x = x_;
        y = y_;
        z = z_;

        return this;
    }
}
