/*
 * Copies the gdx-box2d input through two bridges into one static jbox2d DistanceInput, runs GJK
 * and copies back only the distance; every call reuses these static objects.
 */
package com.evvitro.games.lib.box2dex;

/** Box2D's b2Distance (GJK) for gdx-box2d shapes, computed by jbox2d. */
public class Distance {

    private static final org.jbox2d.collision.Distance gjk = new org.jbox2d.collision.Distance();
    private static final org.jbox2d.collision.Distance.SimplexCache cache = new org.jbox2d.collision.Distance.SimplexCache();
    private static final org.jbox2d.collision.DistanceInput jInput = new org.jbox2d.collision.DistanceInput();
    private static final org.jbox2d.collision.DistanceOutput jOutput = new org.jbox2d.collision.DistanceOutput();
    private static final JBox2DBridge a = new JBox2DBridge();
    private static final JBox2DBridge b = new JBox2DBridge();

    public static void distance(DistanceOutput output, DistanceInput input) {
        // Child 0, since the bridge copy is already the chosen child.
        jInput.proxyA.set(a.shape(input.proxyShapeA, input.proxyIndexA), 0);
        jInput.proxyB.set(b.shape(input.proxyShapeB, input.proxyIndexB), 0);
        jInput.transformA = a.transform(input.transformA);
        jInput.transformB = b.transform(input.transformB);
        jInput.useRadii = input.useRadii;
        // Resetting the cache makes GJK start fresh rather than warm-start from the previous
        // call's simplex, which belongs to other shapes.
        cache.count = 0;
        gjk.distance(jOutput, cache, jInput);
        output.distance = jOutput.distance;
    }
}
