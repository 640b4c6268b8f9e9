/*
 * Pools EmitterInst objects on top of PrewarmedPool, supplying fresh instances through getNew and
 * its own needWarm rule.
 */
package com.evvitro.games.lib.util;

import com.evvitro.games.lib.particles.EmitterInst;

public class EmitterInstPrewarmPool extends PrewarmedPool<EmitterInst> {
    public EmitterInstPrewarmPool(int keep_it, String name) {
        super(new EmitterInst[keep_it],name);
    }

    @Override
    protected EmitterInst getNew() {
        return new EmitterInst();
    }

    @Override
    boolean needWarm() {
        // True whenever free is under 25 or counter equals 20. It is also true when counter is 10,
        // 5 or 2 while free is under l3, l2 or l1 respectively, so free 30 with counter 20 gives
        // true.
        return free<l3&&counter==10 || free<l2&&counter==5 || free<l1&&counter==2 || free<25 || counter==20;
    }
}
