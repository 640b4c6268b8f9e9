/*
 * Implements an unbreakable ramp brick that lifts elevating objects moving across it in one
 * direction. The direction comes from a side marker in the template name and is scaled by the
 * brick's half-size into `elevationVector`. The `collision` method decides whether an elevating
 * object bounces off or is taken onto the ramp. Objects taken onto the ramp are listed in
 * `elevatedObjects`, and each `iterateByDelta` sets their elevation until their bodies stop
 * touching. `postLoad` or `postLoadFromData` must create that list before any collision is
 * handled.
 */
package com.evvitro.games.brickbreaker.game.core.brick;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Contact;
import com.evvitro.games.brickbreaker.game.core.CollidingObject;
import com.evvitro.games.brickbreaker.game.core.Core;
import com.evvitro.games.brickbreaker.game.core.ElevatingObject;
import com.evvitro.games.brickbreaker.game.core.ElevationHandler;
import com.evvitro.games.brickbreaker.game.core.GameObject;
import com.evvitro.games.brickbreaker.game.core.LevelInst;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.box2dex.Box2DEx;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.util.Util;

public class RampBrick extends UnbreakableBrick {

    NSMutableArray elevatedObjects;
    /**
     * Half-extents of the brick in physics units: 0.225 on each axis.
     */
    Vector2 brickSize = P.vector2PWP.next();
    Vector2 elevationVector = P.vector2PWP.next();


    @Override
    public RampBrick initFromData(NSData aData, IntRef anIndex, LevelInst aLevelInst) {
        super.initFromData(aData, anIndex, aLevelInst);
        //Get brick direction
        int side;
        // Template names containing "-L-", "-T-" or "-R-" select sides 0, 1 or 2; any other name
        // falls back to side 3.
        if (objectTemplate.name.contains("-L-"))
            side = 0;
        else if (objectTemplate.name.contains("-T-"))
            side = 1;
        else if (objectTemplate.name.contains("-R-"))
            side = 2;
        else
            side = 3;

        brickSize.set(.45f * 0.5f, .45f * 0.5f);
        elevationVector.set(Core.brickDirections[side].x * brickSize.x, Core.brickDirections[side].y * brickSize.y);
        return this;
    }

    @Override
    public void postLoad() {
        super.postLoad();
        //Get brick direction
        int side;
        if (objectTemplate.name.contains("-L-"))
            side = 0;
        else if (objectTemplate.name.contains("-T-"))
            side = 1;
        else if (objectTemplate.name.contains("-R-"))
            side = 2;
        else
            side = 3;

        brickSize.set(.45f * 0.5f, .45f * 0.5f);
        elevationVector.set(Core.brickDirections[side].x * brickSize.x, Core.brickDirections[side].y * brickSize.y);

        // Starts the tracked-object list empty; a restored game instead takes it from
        // `postLoadFromData`.
        elevatedObjects = new NSMutableArray().initWithCapacity(10);
    }

    public float getElevationAt(Vector2 p) {
        // Maps the x component of the offset's projection onto `elevationVector` as 2.5 × (1 +
        // value): a value of -1 gives 0, 0 gives 2.5 and 1 gives 5, matching the 0..5 clamp in
        // `iterateByDelta`.
        return 10.0f * (0.25f * (1.0f + Box2DEx.b2ProjectOrthogonal(P.V2.next(), P.V2.next(p).sub(worldPosition(P.V2.next())), elevationVector).x));
    }

    @Override
    public boolean collision(CollidingObject other, Contact contact) {
        if (groundLayer() != 0 || !(other instanceof ElevatingObject)) {
            return super.collision(other, contact);
        } else {
            // A contact from an object already on the ramp is ignored here because
            // `iterateByDelta` sets its elevation.
            if (elevatedObjects.containsObject(other)) {
                //Already elevated object will be handled on iteration
                return false;
            } else {
                Vector2 cp = other.worldPosition(P.V2.next());
                //Get offset from the brick
                Vector2 ofs = P.V2.next(cp).sub(worldPosition(P.V2.next()));
                //Get velocity
                Vector2 v = other.body().getLinearVelocity();
                // The object bounces normally if it moves against the ramp direction. It also
                // bounces if it moves toward the brick centre where the ramp height is at least
                // 1.25 above its current elevation. Otherwise it is listed and the contact is
                // ignored.
                if ((v.x * elevationVector.x + v.y * elevationVector.y < 0.0f) || ((v.x * ofs.x + v.y * ofs.y < 0.0f) && (getElevationAt(cp) >= (1.25f + ((other instanceof ElevatingObject) ? ((ElevatingObject) other).getElevationHandler().getElevation() : 0.0f)))))
                    return super.collision(other, contact);
                else {
                    elevatedObjects.addObject(other);
                    return false;
                }
            }
        }
    }


    @Override
    public boolean iterateByDelta(float delta) {
        if (isReactive() && groundLayer() == 0) {
            Vector2 pos = worldPosition(P.V2.next());
            // Iterates backwards so that removing a listed object does not skip the next one.
            for (int i = elevatedObjects.count() - 1; i >= 0; --i) {
                GameObject go = (GameObject) elevatedObjects.get(i);
                if (Box2DEx.b2AreBodiesTouching(body(), go.body())) {
                    ElevatingObject eo = (ElevatingObject) go;
                    ElevationHandler eh = eo.getElevationHandler();

                    Vector2 cp = go.worldPosition(P.V2.next());
                    float el = getElevationAt(cp);
                    //Calculate relative position of cp
                    Vector2 rel = P.V2.next(M.fabsf(cp.x - pos.x), M.fabsf(cp.y - pos.y));
                    // Clamps the height to 0..5; a height of exactly 0 leaves the object's
                    // elevation unchanged.
                    el = Util.ensureRange(el, 0.0f, 5.0f);

                    if (el != 0.0f) {
                        //Distance of cp outside the brick's extents
                        float d;
                        // `d` is how far the object's centre lies outside the brick square: along
                        // y only, along x only, or diagonally from the corner; it is 0 when
                        // inside.
                        if ((rel.x <= brickSize.x) && (rel.y > brickSize.y))
                            d = rel.y - brickSize.y;
                        else {
                            if ((rel.y <= brickSize.y) && (rel.x > brickSize.x))
                                d = rel.x - brickSize.x;
                            else {
                                if ((rel.x > brickSize.x) && (rel.y > brickSize.y))
                                    d = M.hypotf(rel.x - brickSize.x, rel.y - brickSize.y);
                                else
                                    d = 0.0f;
                            }
                        }

                        if (d > 0.0f) {
                            // Subtracts how far the edge of a circle of radius r drops at
                            // horizontal offset d, scaled by 1/0.015. For example, r = 0.3 and d =
                            // 0.1 give 0.3 − √0.08 ≈ 0.0172, which lowers the elevation by about
                            // 1.15.
                            el = M.MAX(el - ((eh.radius - M.sqrtf(Util.sqrf(eh.radius) - Util.sqrf(d))) / 0.015f), 0.0f);
                        }

                        eh.applyElevation(el);
                    }
                } else {
                    // An object that no longer touches the brick leaves the list and gets no
                    // further elevation from this ramp.
                    elevatedObjects.removeObjectAtIndex(i);
                }
            }
        }
        return super.iterateByDelta(delta);
    }

    @Override
    public void postLoadFromData(NSData aData, IntRef anIndex) {
        // Rebuilds the list from saved indices into the level's game-object list, pairing with
        // `postSaveToData`.
        elevatedObjects = new NSMutableArray().initFromData(aData, anIndex, levelInst().gameObjects);
    }

    @Override
    public void postSaveToData(NSMutableData aData) {
        elevatedObjects.saveIndicesInArray(levelInst().gameObjects, aData);
    }


}
