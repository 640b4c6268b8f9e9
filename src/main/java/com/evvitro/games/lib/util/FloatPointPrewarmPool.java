/*
 * Pools FloatPoint objects. next(x, y) takes an object from the inherited next() and overwrites
 * both coordinates.
 */
package com.evvitro.games.lib.util;

public class FloatPointPrewarmPool extends PrewarmedPool<FloatPoint> {
    public FloatPointPrewarmPool(int keep_it, String name) {
        super(new FloatPoint[keep_it],name);
    }

    @Override
    protected FloatPoint getNew() {
        return new FloatPoint();
    }

    public FloatPoint next(float x, float y) {
        FloatPoint o = next();

        o.set(x, y);

        return o;
    }

    @Override
    boolean needWarm() {
        // True whenever free is under 25 or counter equals 10. It is also true when counter is 5,
        // 3 or 1 with free under l3, l2 or l1 respectively.
        return free<l3&&counter==5 || free<l2&&counter==3 || free<l1&&counter==1 || free<25 || counter==10;
    }
}
