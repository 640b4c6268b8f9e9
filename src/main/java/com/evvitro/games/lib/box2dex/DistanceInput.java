package com.evvitro.games.lib.box2dex;

import com.badlogic.gdx.physics.box2d.Shape;
import com.badlogic.gdx.physics.box2d.Transform;

/** Input of {@link Distance#distance}: Box2D's b2DistanceInput with the proxies given as shape children. */
public class DistanceInput {
    public Shape proxyShapeA;
    public Shape proxyShapeB;
    /**
     * Child index within the shape; only a chain uses it, other shapes ignore it.
     */
    public int proxyIndexA;
    public int proxyIndexB;
    public Transform transformA;
    public Transform transformB;
    public boolean useRadii;
}
