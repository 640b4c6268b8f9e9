/*
 * Pools FloatRect objects. next(x, y, width, height) overwrites origin and size on the object the
 * inherited next() returns.
 */
package com.evvitro.games.lib.util;

public class FloatRectPrewarmPool extends PrewarmedPool<FloatRect> {
    public FloatRectPrewarmPool(int keep_it, String name) {
        super(new FloatRect[keep_it],name);
    }

    @Override
    protected FloatRect getNew() {
        return new FloatRect();
    }

    public FloatRect next(float x, float y, float width, float height) {
        FloatRect o = next();
        o.set(x, y, width, height);
        return o;
    }

    @Override
    boolean needWarm() {
        // True whenever free is under 25 or counter equals 20. It is also true when counter is 10,
        // 5 or 2 with free under l3, l2 or l1 respectively.
        return free<l3&&counter==10 || free<l2&&counter==5 || free<l1&&counter==2 || free<25 || counter==20;
    }
}
