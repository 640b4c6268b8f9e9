/*
 * Hands out pooled Vector2 objects round-robin, setting each to the given values; a returned
 * vector is overwritten once the index wraps back to it.
 */
package com.evvitro.games.engine.core;

import com.badlogic.gdx.math.Vector2;

public class Vec2Pool extends ObjectPool<Vector2> {

    public Vec2Pool(Vector2[] pool, String name) {
        super(pool, name);
    }

    public Vector2 next(float x, float y) {
        ++used;
        return pool[index = (index + 1) % pool.length].set(x, y);
    }

    public Vector2 next(Vector2 v) {
        ++used;
        return pool[index = (index + 1) % pool.length].set(v);
    }
}
