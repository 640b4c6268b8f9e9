/*
 * Extends Box2D's WorldManifold into a value that can be copied from another manifold or built
 * from raw parts, and then written to or read from byte data. Every constructor runs the
 * no-argument one, which counts instances when usage collection is enabled. saveToData and
 * fromData use the same fixed order of eight floats and one int, so a saved manifold reads back
 * with equal fields.
 */
package com.evvitro.games.brickbreaker.game.core;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.WorldManifold;
import com.evvitro.games.engine.app.STAppConfig;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.util.UsageTracker;

public class WorldManifoldExt extends WorldManifold {
    static UsageTracker usageTracker;

    public WorldManifoldExt() {
        if (STAppConfig.COLLECT_USAGE) {
            // The tracker is created on the first construction only, so all instances report to
            // one shared tracker.
            if (usageTracker == null) {
                usageTracker = new UsageTracker("WorldManifoldExt");
            }
            usageTracker.registerNew();
        }
    }

    public WorldManifoldExt(WorldManifold wManifold) {
        this();
        set(wManifold);
    }

    /**
     * Separations are not set here and keep their existing values. The points array must have at
     * least two entries even when pointCount is 1.
     */
    public WorldManifoldExt(Vector2 normal, Vector2[] points, int pointCount) {
        this();
        this.normal.set(normal);
        this.points[0].set(points[0]);
        this.points[1].set(points[1]);
        this.numContactPoints = pointCount;
    }

    public WorldManifoldExt set(WorldManifold wManifold) {
        normal.set(wManifold.getNormal());
        points[0].set(wManifold.getPoints()[0]);
        points[1].set(wManifold.getPoints()[1]);
        numContactPoints = wManifold.getNumberOfContactPoints();
        separations[0] = wManifold.getSeparations()[0];
        separations[1] = wManifold.getSeparations()[1];
        return this;
    }

    public static WorldManifoldExt fromData(NSData data, IntRef ofs) {
        WorldManifoldExt res = new WorldManifoldExt();
        // Java evaluates arguments left to right, so the first getFloat yields x and the second
        // yields y, matching saveToData.
        res.normal.set(data.getFloat(ofs), data.getFloat(ofs));

        res.points[0].set(data.getFloat(ofs), data.getFloat(ofs));
        res.points[1].set(data.getFloat(ofs), data.getFloat(ofs));

        res.numContactPoints = data.getInt(ofs);

        res.separations[0] = data.getFloat(ofs);
        res.separations[1] = data.getFloat(ofs);

        return res;
    }

    /**
     * Both points are written even when numContactPoints is 0 or 1, so every record has the same
     * length.
     */
    public void saveToData(NSMutableData data) {
        data.appendFloat(normal.x);
        data.appendFloat(normal.y);

        data.appendFloat(points[0].x);
        data.appendFloat(points[0].y);
        data.appendFloat(points[1].x);
        data.appendFloat(points[1].y);

        data.appendInt(numContactPoints);

        data.appendFloat(separations[0]);
        data.appendFloat(separations[1]);
    }


}
