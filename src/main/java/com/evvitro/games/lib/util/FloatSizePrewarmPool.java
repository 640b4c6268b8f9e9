/*
 * Pools FloatSize objects. next(w, h) sets both dimensions on the object the inherited next()
 * returns.
 */
package com.evvitro.games.lib.util;

public class FloatSizePrewarmPool extends PrewarmedPool<FloatSize> {
    public FloatSizePrewarmPool(int keep_it, String name) {
        super(new FloatSize[keep_it], name);
    }

    @Override
    protected FloatSize getNew() {
        return new FloatSize();
    }

    public FloatSize next(float w, float h) {
        FloatSize o = next();
        o.set(w, h);
        return o;
    }

    @Override
    boolean needWarm() {
        // True when free is under 25 or counter equals 20. It is also true when counter is 10, 5
        // or 2 with free under l3, l2 or l1 respectively.
        return free < l3 && counter == 10 ||
               free < l2 && counter == 5 ||
               free < l1 && counter == 2 ||
               free < 25 ||
               counter == 20;
    }
}
