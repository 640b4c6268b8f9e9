/*
 * Pools FloatColor objects. next(a, r, g, b) takes an object from the inherited next() and
 * overwrites all four channels, so no earlier values carry over.
 */
package com.evvitro.games.lib.util;

public class FloatColorPrewarmPool extends PrewarmedPool<FloatColor> {
    public FloatColorPrewarmPool(int keep_it, String name) {
        super(new FloatColor[keep_it],name);
    }

    @Override
    protected FloatColor getNew() {
        return new FloatColor();
    }

    public FloatColor next(float a, float r, float g, float b) {
        FloatColor o = next();
        o.set(a,r,g,b);
        return o;
    }

    @Override
    boolean needWarm() {
        // True whenever free is under 25 or counter equals 10. It is also true when counter is 5,
        // 3 or 1 while free is under l3, l2 or l1 respectively.
        return free<l3&&counter==5 || free<l2&&counter==3 || free<l1&&counter==1 || free<25 || counter==10;
    }
}
