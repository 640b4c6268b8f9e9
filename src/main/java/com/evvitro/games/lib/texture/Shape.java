/*
 * Holds a shape as a list of polygons read from binary data, and turns it into Box2D fixtures or
 * into geometric answers. initFromData fills polygonListCount, polygonCount and polygons in one
 * pass, and every other method reads those three fields, so it has to run first and dealloc last.
 * centroid merges all polygons into one area-weighted point. commonPointsWithShape tallies how
 * each vertex of one shape classifies against the other shape placed at an offset. Each
 * addFixturesForObject overload refills one PolygonShape per polygon through its matching
 * addShapeAtIndex, which translates the vertices, may rotate them about a centre of mass, and
 * scales them.
 */
package com.evvitro.games.lib.texture;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.box2dex.Box2DEx;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public class Shape {
    /**
     * Row i holds polygonCount[i] vertices, and the first polygonListCount rows are used.
     */
    public FloatPoint[][] polygons;
    public int[] polygonCount;
    public int polygonListCount;

    /**
     * Reads from the shared cursor pos in this order: the polygon count, then one vertex count per
     * polygon, then each polygon's points. A caller that reads more of the same stream must keep
     * using the same IntRef. Returns this for chaining.
     */
    public Shape initFromData(NSData data, IntRef pos) {
        polygonListCount = data.getBytes(polygonListCount, pos, F.sizeof(polygonListCount));
        polygons = new FloatPoint[polygonListCount][];
        polygonCount = F.mallocIntArray(polygonListCount * F.sizeof(F.typeNames._int));
        data.getBytes(polygonCount, pos, polygonListCount * F.sizeof(F.typeNames._int));
        for (int i = 0; i < polygonListCount; i++) {
            polygons[i] = F.mallocFloatPointArray(polygonCount[i] * F.sizeof(F.typeNames._FloatPoint));
            data.getBytes(polygons[i], pos);
        }
        return this;
    }

    /**
     * Polygon rows are reached through polygons, so they go to F.free before the outer arrays do.
     */
    public void dealloc() {
        for (int i = 0; i < polygonListCount; i++) {
            F.free(polygons[i]);
        }
        F.free(polygons);
        F.free(polygonCount);
    }

    /**
     * Each edge (prev, j) forms a triangle with the reference vertex pt_p. s is twice that
     * triangle's signed area, and it weights the edge's x and y sums. Dividing by 3S then gives
     * the centroid of the whole area. The sign of s cancels between the sums and S, so either
     * consistent winding works. Requires polygons[0][0] to exist. Writes into result and returns
     * it.
     */
    public FloatPoint centroid(FloatPoint result) {
        // Area-weighted centroid of all polygons, computed relative to the first vertex
        float S = 0.0f;

        result.set(0,0);
        // The reference point lives in P.FP_tmp_2, so the earlier contents of that temporary are
        // overwritten.
        FloatPoint pt_p = P.FP_tmp_2.set(polygons[0][0]);
        for (int i = 0; i < polygonListCount; i++) {
            float s = 0;
            // prev starts at the last vertex, so the closing edge from the last vertex back to the
            // first is included.
            for (int j = 0, prev = polygonCount[i] - 1; j < polygonCount[i]; prev = j++) {
                // Example: the triangle (0,0),(2,0),(0,2) gives s = 0, 0 and -4, sums (-8,-8) and
                // S = -4, so the result is (2/3, 2/3).
                s = (
                        (polygons[i][j].x - pt_p.x) *
                                (polygons[i][prev].y - pt_p.y) -
                                (polygons[i][prev].x - pt_p.x) *
                                        (polygons[i][j].y - pt_p.y)
                );
                result.x += (polygons[i][j].x + polygons[i][prev].x - pt_p.x * 2.0f) * s;
                result.y += (polygons[i][j].y + polygons[i][prev].y - pt_p.y * 2.0f) * s;
                S += s;
            }
        }
        // A zero total area makes these float divisions yield NaN or infinity.
        result.x /= 3.0f * S;
        result.x += pt_p.x;
        result.y /= 3.0f * S;
        result.y += pt_p.y;

        return result;
    }

    /**
     * Places second at offset pt from this shape and counts, in count, the value
     * Util.FloatPointOnPolygons returns for each vertex; that value must be 0, 1 or 2 to index
     * count. The final answer counts a result of 1 fully and a result of 2 at half weight,
     * truncated. For example, count[1] = 3 and count[2] = 3 returns 4. A minSize of zero or less
     * turns off the early returns.
     */
    public int commonPointsWithShape(Shape second, FloatPoint pt, int minSize) {
        FloatPoint tmp = P.FP_tmp_1.set(0, 0);

        int[] count = new int[]{
                0, 0, 0
        };

        // 1. test the points of second against this shape
        for (int i = 0; i < second.polygonListCount; i++) {
            for (int j = 0; j < second.polygonCount[i]; j++) {
                // Shifting second's vertices by +pt brings them into this shape's frame.
                tmp.x = second.polygons[i][j].x + pt.x;
                tmp.y = second.polygons[i][j].y + pt.y;
                count[Util.FloatPointOnPolygons(tmp, polygons, polygonListCount, polygonCount)]++;
                // This pass weighs results of 2 fully, unlike the final formula, so it can return
                // minSize sooner than a full count would.
                if (minSize > 0) {
                    if (count[1] + count[2] >= minSize) {
                        return minSize; // enough common points found
                    }
                }
            }
        }
        // 2. test the points of this shape against second
        for (int i = 0; i < polygonListCount; i++) {
            for (int j = 0; j < polygonCount[i]; j++) {
                // The reverse pass shifts this shape's vertices by -pt into second's frame and
                // adds to the same count array.
                tmp.x = polygons[i][j].x - pt.x;
                tmp.y = polygons[i][j].y - pt.y;
                count[Util.FloatPointOnPolygons(tmp, second.polygons, second.polygonListCount, second.polygonCount)]++;
                if (minSize > 0) {
                    // Doubling both sides compares count[1] + count[2]/2 with minSize without
                    // truncation. For example, minSize 5, count[1] 3 and count[2] 3 gives 9 < 10,
                    // so scanning continues.
                    if (
                            (count[1] << 1) + count[2] >= (minSize << 1)) {
                        return minSize; // enough common points found
                    }
                }
            }
        }

        return (count[1] + (count[2] >> 1));
    }


    /**
     * Translates polygon index by pt and only then scales per axis, so pt is scaled too: vertex
     * (1,2), pt (3,0) and scale (2,0.5) become (8,1).
     */
    public void addShapeAtIndex(int index, FloatPoint pt, FloatPoint scale, PolygonShape shape) {
        Vector2[] vertices = F.mallocVector2Array(polygonCount[index] * F.sizeof(F.typeNames._Vector2));

        for (int j = 0; j < polygonCount[index]; j++) {
            vertices[j].x = (pt.x + polygons[index][j].x) * scale.x;
            vertices[j].y = (pt.y + polygons[index][j].y) * scale.y;
        }

        shape.set(vertices);
        F.free(vertices);
    }

    /**
     * Builds one fixture per polygon on body, and all of them share obj, the material values, the
     * filter bits and the sensor flag. The single PolygonShape is refilled before each
     * createFixture call and disposed once after the loop.
     */
    public void addFixturesForObject(Object obj, FloatPoint pt, FloatPoint scale, Body body,
                                      float density, float restitution, float friction,
                                      short categoryBits, short maskBits, boolean isSensor) {

        PolygonShape polygonShape = new PolygonShape();

        FixtureDef fd = new FixtureDef();
        fd.shape = polygonShape;
        fd.density = (density);
        fd.restitution = (restitution);
        fd.friction = (friction);
        fd.filter.categoryBits = categoryBits;
        fd.filter.maskBits = maskBits;
        fd.isSensor = isSensor;

        for (int i = 0; i < polygonListCount; i++) {
            addShapeAtIndex(i, pt, scale, polygonShape);
            Box2DEx.createFixture(body, fd, obj, null);
        }
        polygonShape.dispose();
    }


    /**
     * Same as the per-axis overload, but one factor scales both axes.
     */
    public void addShapeAtIndex(int index, FloatPoint pt, float scale, PolygonShape shape) {
        Vector2[] vertices = F.mallocVector2Array(polygonCount[index] * F.sizeof(F.typeNames._Vector2));

        for (int j = 0; j < polygonCount[index]; j++) {
            vertices[j].x = (pt.x + polygons[index][j].x) * scale;
            vertices[j].y = (pt.y + polygons[index][j].y) * scale;
        }

        shape.set(vertices);
        F.free(vertices);
    }

    /**
     * Uniform-scale counterpart of the fixture builder above, paired with the float
     * addShapeAtIndex.
     */
    public void addFixturesForObject(Object obj, FloatPoint pt, float scale, Body body,
                                      float density, float restitution, float friction,
                                      short categoryBits, short maskBits, boolean isSensor) {

        PolygonShape polygonShape = new PolygonShape();

        FixtureDef fd = new FixtureDef();
        fd.shape = polygonShape;
        fd.density = (density);
        fd.restitution = (restitution);
        fd.friction = (friction);
        fd.filter.categoryBits = categoryBits;
        fd.filter.maskBits = maskBits;
        fd.isSensor = isSensor;

        for (int i = 0; i < polygonListCount; i++) {
            addShapeAtIndex(i, pt, scale, polygonShape);
            Box2DEx.createFixture(body, fd, obj, null);
        }
        polygonShape.dispose();
    }


    /**
     * Rotates each vertex about centerOfMass, places it at pt + centerOfMass and then scales per
     * axis. Taking rotationV as (c, s), an offset (x, y) becomes (x c - y s, x s + y c). For
     * example, c = 0, s = 1, vertex (1,0), centerOfMass (0,0) and pt (0,0) give (0,1). Overwrites
     * P.FP_tmp_1 and P.FP_tmp_2.
     */
    public void addShapeAtIndex(int index, FloatPoint pt, FloatPoint scale, float rotation, FloatPoint centerOfMass, PolygonShape shape) {
        Vector2[] vertices = F.mallocVector2Array(polygonCount[index] * F.sizeof(F.typeNames._Vector2));

        FloatPoint rotationV = P.FP_tmp_1.set(M.cosf(rotation), M.sinf(rotation));

        // rotate around the center of mass without changing the caller's point
        float originX = pt.x + centerOfMass.x;
        float originY = pt.y + centerOfMass.y;

        FloatPoint tmpPt = P.FP_tmp_2;
        for (int j = 0; j < polygonCount[index]; j++) {
            tmpPt.set(
                    polygons[index][j].x - centerOfMass.x,
                    polygons[index][j].y - centerOfMass.y
            );
            vertices[j].x = (originX + tmpPt.x * rotationV.x - tmpPt.y * rotationV.y) * scale.x;
            vertices[j].y = (originY + tmpPt.x * rotationV.y + tmpPt.y * rotationV.x) * scale.y;
        }

        shape.set(vertices);
        F.free(vertices);
    }

    /**
     * Same fixture loop, filled through the rotating per-axis addShapeAtIndex.
     */
    public void addFixturesForObject(Object obj, FloatPoint pt, FloatPoint scale, float rotation, FloatPoint centerOfMass, Body body,
                                      float density, float restitution, float friction,
                                      short categoryBits, short maskBits, boolean isSensor) {
        PolygonShape polygonShape = new PolygonShape();

        FixtureDef fd = new FixtureDef();
        fd.shape = polygonShape;
        fd.density = (density);
        fd.restitution = (restitution);
        fd.friction = (friction);
        fd.filter.categoryBits = categoryBits;
        fd.filter.maskBits = maskBits;
        fd.isSensor = isSensor;

        for (int i = 0; i < polygonListCount; i++) {
            addShapeAtIndex(i, pt, scale, rotation, centerOfMass, polygonShape);
            Box2DEx.createFixture(body, fd, obj, null);
        }
        polygonShape.dispose();
    }


    /**
     * Uniform-scale version of the rotating overload; it overwrites the same temporaries.
     */
    public void addShapeAtIndex(int index, FloatPoint pt, float scale, float rotation, FloatPoint centerOfMass, PolygonShape shape) {
        Vector2[] vertices = F.mallocVector2Array(polygonCount[index] * F.sizeof(F.typeNames._Vector2));

        FloatPoint rotationV = P.FP_tmp_1.set(M.cosf(rotation), M.sinf(rotation));

        // rotate around the center of mass without changing the caller's point
        float originX = pt.x + centerOfMass.x;
        float originY = pt.y + centerOfMass.y;

        FloatPoint tmpPt = P.FP_tmp_2;
        for (int j = 0; j < polygonCount[index]; j++) {
            tmpPt.set(
                    polygons[index][j].x - centerOfMass.x,
                    polygons[index][j].y - centerOfMass.y
            );
            vertices[j].x = (originX + tmpPt.x * rotationV.x - tmpPt.y * rotationV.y) * scale;
            vertices[j].y = (originY + tmpPt.x * rotationV.y + tmpPt.y * rotationV.x) * scale;
        }

        shape.set(vertices);
        F.free(vertices);
    }

    /**
     * Same fixture loop, filled through the rotating uniform-scale addShapeAtIndex.
     */
    public void addFixturesForObject(Object obj, FloatPoint pt, float scale, float rotation, FloatPoint centerOfMass, Body body,
                                      float density, float restitution, float friction,
                                      short categoryBits, short maskBits, boolean isSensor) {
        PolygonShape polygonShape = new PolygonShape();

        FixtureDef fd = new FixtureDef();
        fd.shape = polygonShape;
        fd.density = (density);
        fd.restitution = (restitution);
        fd.friction = (friction);
        fd.filter.categoryBits = categoryBits;
        fd.filter.maskBits = maskBits;
        fd.isSensor = isSensor;

        for (int i = 0; i < polygonListCount; i++) {
            addShapeAtIndex(i, pt, scale, rotation, centerOfMass, polygonShape);
            Box2DEx.createFixture(body, fd, obj, null);
        }
        polygonShape.dispose();
    }
}
