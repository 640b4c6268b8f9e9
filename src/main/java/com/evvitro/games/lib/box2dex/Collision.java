/*
 * Copies both gdx-box2d shape children and transforms through two bridges and runs one static
 * jbox2d Collision on them; every call reuses the same objects.
 */
package com.evvitro.games.lib.box2dex;

import com.badlogic.gdx.physics.box2d.Shape;
import com.badlogic.gdx.physics.box2d.Transform;

/** Box2D's b2TestOverlap for gdx-box2d shapes, computed by jbox2d. */
public class Collision {

    private static final org.jbox2d.collision.Collision collision = new org.jbox2d.collision.Collision(new org.jbox2d.pooling.normal.DefaultWorldPool(4, 4));
    /**
     * One bridge per side, else A and B would alias.
     */
    private static final JBox2DBridge a = new JBox2DBridge();
    private static final JBox2DBridge b = new JBox2DBridge();

    public static boolean testOverlap(Shape shapeA, int indexA, Shape shapeB, int indexB, Transform xfA, Transform xfB) {
        return collision.testOverlap(a.shape(shapeA, indexA), 0, b.shape(shapeB, indexB), 0, a.transform(xfA), b.transform(xfB));
    }
}
