/*
 * Hands out pooled WorldManifoldExt objects round-robin, first zeroing both points, the normal and
 * both separations, so each caller starts from cleared contact data instead of the previous
 * user's.
 */
package com.evvitro.games.engine.core;

import com.evvitro.games.brickbreaker.game.core.WorldManifoldExt;

public class WMObjectPool extends ObjectPool<WorldManifoldExt> {

    public WMObjectPool(WorldManifoldExt[] pool, String name) {
        super(pool, name);
    }

    @Override
    public WorldManifoldExt next() {
        ++used;
        index = ++index % pool.length;
        WorldManifoldExt wm = pool[index];
        wm.getPoints()[0].set(0f, 0f);
        wm.getPoints()[1].set(0f, 0f);
        wm.getNormal().set(0f, 0f);
        wm.getSeparations()[0] = 0f;
        wm.getSeparations()[1] = 0f;
        return wm;
    }
}
