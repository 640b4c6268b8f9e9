/*
 * Rectangle made of a FloatPoint origin and a FloatSize, with a four-float form (x, y, width,
 * height) used by asArray, fromData and set.
 */
package com.evvitro.games.lib.util;

import com.evvitro.games.engine.app.STAppConfig;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.interop.NSData;

public class FloatRect {
    static UsageTracker usageTracker;
    /**
     * Field initializers run before either constructor body, so each rectangle takes its origin
     * from P.floatPointPWP and its size from P.floatSizePWP. Both constructors then overwrite
     * those values.
     */
    public FloatPoint origin = P.floatPointPWP.next();
    public FloatSize size = P.floatSizePWP.next();
    public float[] val = new float[4];

    public FloatRect() {
        origin.set(0, 0);
        size.set(0, 0);

        if (STAppConfig.COLLECT_USAGE) {
            if (usageTracker == null)
                usageTracker = new UsageTracker("FloatRect");
            usageTracker.registerNew();
        }
    }

    /**
     * Unlike the no-argument constructor, this one does not register with the usage tracker.
     */
    public FloatRect(float x, float y, float w, float h) {
        origin.set(x, y);
        size.set(w, h);
    }

    public float[] asArray() {
        val[0] = origin.x;
        val[1] = origin.y;
        val[2] = size.width;
        val[3] = size.height;
        return val;
    }

    public FloatRect set(float x, float y, float w, float h) {
        origin.set(x, y);
        size.set(w, h);
        return this;
    }

    public static FloatRect fromData(NSData nsdata, IntRef offset) {
    	return P.floatRectPWP.next(
                nsdata.getFloat(offset),
                nsdata.getFloat(offset),
                nsdata.getFloat(offset),
                nsdata.getFloat(offset)
        );
    }

    public FloatRect copy() {
        // Returns an object from P.floatRectPWP rather than a new instance.
        return P.floatRectPWP.next(origin.x, origin.y, size.width, size.height);
    }

    /**
     * Copies from the argument named dst into this rectangle and returns this.
     */
    public FloatRect set(FloatRect dst) {
        set(dst.origin.x, dst.origin.y, dst.size.width, dst.size.height);
        return this;
    }
}
