/*
 * Tracks an object's height above the playfield and carries it through holes. applyHole records
 * the approach line, iterateByDelta spirals the body into the hole, hands it to the paired hole
 * and spirals it out again, and getElevation adds a dip of up to 10 units near a hole's centre.
 * Height requests come in through applyElevation, are collected in targetElevation, and are used
 * and reset on each step. An object that implements ElevationHandlerDelegate can refuse to surface
 * and is told when it moves between a hole pair. Plain fields are saved in a fixed order, and the
 * current hole is written in a separate pass as an index.
 */
package com.evvitro.games.brickbreaker.game.core;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.box2d.Body;
import com.evvitro.games.brickbreaker.game.core.brick.Hole;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.box2dex.B2Math;
import com.evvitro.games.lib.box2dex.B2Rot;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;

public class ElevationHandler implements SavableObject {

    public LevelInst levelInst;

    public GameObject object;
    /**
     * True only when object implements ElevationHandlerDelegate, and every cast to the delegate is
     * guarded by it.
     */
    public boolean canObjectMoveBetweenHoles;
    public float radius;

    public Hole hole;
    /**
     * x is the signed distance from the hole centre to the entry line, negated on each transfer; y
     * is the start angle; z is the twist applied across the spiral.
     */
    public Vector3 holeSpiral = new Vector3();
    /**
     * Above 1 the object is still approaching; from 1 down to 0 it spirals inward; from 0 down to
     * -1 it spirals out of the pair; at -1 or below it leaves once it is outside the radius.
     */
    public float holeIteration;
    public float holeIterationSpeed;

    private float elevation;
    public float fallSpeed;
    /**
     * Highest value passed to applyElevation since the last step. It starts at -MAXFLOAT and is
     * reset to 0 after each step, so negative requests in later steps have no effect.
     */
    public float targetElevation;
    public float prevHoleElevation;

    public ElevationHandler() {
        super();
    }

    public ElevationHandler initWithObject(GameObject anObject, float aRadius, LevelInst aLevelInst) {
        levelInst = aLevelInst;

        object = anObject;
        canObjectMoveBetweenHoles = object instanceof ElevationHandlerDelegate;
        radius = aRadius;

        targetElevation = -F.MAXFLOAT;
        return this;
    }

    public float getElevation() {
        if (hole != null) {
            // At the centre the dip is the full 10. Halfway to the edge the factor is 1 -
            // sin(pi/4) ≈ 0.29, a dip of about 2.9. At or past the radius the dip is 0.
            float holeFactor = 1.0f - M.sinf(M.MIN(object.worldPosition(P.V2.next()).dst(hole.worldPosition(P.V2.next())) / hole.radius, 1.0f) * 1.5707964f);
            return elevation - 10.0f * holeFactor;
        } else {
            return elevation;
        }
    }

    public void applyHole(Hole aHole) {
        // A hole applied while another is in use is ignored.
        if (hole == null) {
            hole = aHole;

            Vector2 objectPosition = object.worldPosition(P.V2_tmp_1).sub(hole.worldPosition(P.V2_tmp_2));
            Vector2 direction = object.body().getLinearVelocity();

            // oldLen keeps the speed measured before direction is normalised in place.
            float oldLen = direction.len();
            direction.nor();

            // Cross product of the offset and the unit direction: the signed perpendicular
            // distance from the hole centre to the line of travel.
            holeSpiral.x = objectPosition.y * direction.x - objectPosition.x * direction.y;

            // Projection of the offset onto the line's normal, which is the point of the path
            // closest to the hole centre.
            Vector2 perpendicularDirection = P.V2_tmp_3.set(-direction.y * holeSpiral.x, direction.x * holeSpiral.x);
            holeSpiral.y = M.signf(holeSpiral.x) * 1.5707964f - M.atan2f(perpendicularDirection.x, perpendicularDirection.y);

            if (holeSpiral.x != 0.0f) {
                // With x = 0.2 and radius 0.4 the speed is 0.25. A path straight through the
                // centre (x = 0) gets speed 1 and no twist.
                holeIterationSpeed = M.fabsf(holeSpiral.x) * 0.5f / hole.radius;
                holeSpiral.z = oldLen / (-holeSpiral.x) * holeIterationSpeed;
            } else {
                holeIterationSpeed = 1.0f;
                holeSpiral.z = 0.0f;
            }

            // Time to reach the closest point, scaled by the speed, plus 1. For example, 0.3 away
            // at speed 2 with holeIterationSpeed 0.25 gives 0.15 / 0.25 + 1 = 1.6.
            holeIteration = perpendicularDirection.dst(objectPosition) / oldLen / holeIterationSpeed + 1.0f;
        }
    }

    public void applyHoleIteration() {
        Body objectBody = object.body();
        float iteration = M.fabsf(holeIteration);
        float currentSpiral = holeSpiral.z * (1.0f - iteration);
        Vector2 holePosition = hole.worldPosition(P.V2.next());
        // The radius shrinks with |holeIteration| from |x| to 0, while the angle turns by z * (1 -
        // |holeIteration|). The body keeps its rotation.
        objectBody.setTransform(P.V2.next(holePosition.x + holeSpiral.x * iteration * M.cosf(holeSpiral.y + currentSpiral), holePosition.y + holeSpiral.x * iteration * M.sinf(holeSpiral.y + currentSpiral)), objectBody.getAngle());
    }

    public void applyElevation(float elevation) {
        targetElevation = M.MAX(targetElevation, elevation);
    }

    public void iterateByDelta(float aDelta) {
        if (hole != null) {
            if (holeIteration > 0.0f) {
                holeIteration -= aDelta / holeIterationSpeed;

                if (holeIteration < 1.0f) {
                    // A straight hit has no spiral, so it jumps directly to the transfer.
                    if (holeSpiral.x == 0) {
                        holeIteration = -1.0f;
                    }

                    if (holeIteration <= 0.0f) {
                        // Transfer to the paired hole and negate the offset so the outward spiral
                        // starts from the pair's centre.
                        hole = hole.pair;
                        holeSpiral.x = -holeSpiral.x;
                        applyHoleIteration();
                        prevHoleElevation = getElevation();

                        if (canObjectMoveBetweenHoles) {
                            ((ElevationHandlerDelegate) object).movedBetweenHolePairs();
                        }
                    } else {
                        applyHoleIteration();
                    }
                }
            } else {
                holeIteration -= aDelta / holeIterationSpeed;

                if (holeIteration > -1.0f) {
                    applyHoleIteration();
                }

                float currentElevation = getElevation();

                // A refused straight exit resets to 1, which on the next step sends the object
                // back through to the pair.
                if ((holeSpiral.x == 0) && canObjectMoveBetweenHoles && !((ElevationHandlerDelegate) object).canSurfaceFromHole(hole)) {
                    holeIteration = 1.0f;
                } else if ((prevHoleElevation < -5.0f) && (currentElevation >= -5.0f) && canObjectMoveBetweenHoles && !((ElevationHandlerDelegate) object).canSurfaceFromHole(hole)) {
                    float currentSpiral = holeSpiral.z * (1.0f - M.fabsf(holeIteration)) * 2.0f;
                    object.body().setLinearVelocity(B2Math.b2Mul(P.V2.next(), new B2Rot(currentSpiral), object.body().getLinearVelocity()));
                    holeSpiral.x = -holeSpiral.x;
                    holeSpiral.y += currentSpiral + M.signf(holeSpiral.z) * 3.1415927f;
                    holeSpiral.z = -holeSpiral.z;
                    holeIteration = -holeIteration;
                    if (holeIteration < 1.0f) {
                        applyHoleIteration();
                    }
                }

                // The object leaves only after the outward spiral is done and the body is at or
                // beyond the radius, and elevation then restarts at 0.
                if ((holeIteration <= -1.0f) && (B2Math.b2DistanceSquared(hole.worldPosition(P.V2.next()), object.worldPosition(P.V2.next())) >= hole.radius * hole.radius)) {
                    hole = null;
                    holeIteration = 0.0f;
                    elevation = 0.0f;
                }

                prevHoleElevation = currentElevation;
            }
        }

        // fall towards the target elevation under constant acceleration
        if (targetElevation < elevation) {
            // Example: from rest with delta 0.1, fallSpeed becomes -9.2 and elevation drops by
            // 0.92. A higher target is taken at once.
            fallSpeed -= 92.0f * aDelta;
            elevation += fallSpeed * aDelta;
            if (elevation < targetElevation) {
                elevation = targetElevation;
                fallSpeed = 0.0f;
            }
        } else if (targetElevation > elevation) {
            elevation = targetElevation;
            fallSpeed = 0.0f;
        }
        targetElevation = 0.0f;
    }

    @Override
    public void loadFromData(NSData aData, IntRef index) {
        // Field order must match saveToData exactly.
        holeSpiral = aData.getBytes(holeSpiral, index, F.sizeof(holeSpiral));
        holeIteration = aData.getBytes(holeIteration, index, F.sizeof(holeIteration));
        holeIterationSpeed = aData.getBytes(holeIterationSpeed, index, F.sizeof(holeIterationSpeed));
        elevation = aData.getBytes(elevation, index, F.sizeof(elevation));
        targetElevation = aData.getBytes(targetElevation, index, F.sizeof(targetElevation));
        prevHoleElevation = aData.getBytes(prevHoleElevation, index, F.sizeof(prevHoleElevation));
        fallSpeed = aData.getBytes(fallSpeed, index, F.sizeof(fallSpeed));
    }

    @Override
    public void postLoadFromData(NSData aData, IntRef index) {
        // The hole is read as an index into levelInst.gameObjects, after all the plain fields.
        hole = (Hole) levelInst.gameObjects.objectAtIndexFromData(aData, index);
    }

    @Override
    public void saveToData(NSMutableData aData) {
        aData.appendBytes(holeSpiral, F.sizeof(holeSpiral));
        aData.appendBytes(holeIteration, F.sizeof(holeIteration));
        aData.appendBytes(holeIterationSpeed, F.sizeof(holeIterationSpeed));
        aData.appendBytes(elevation, F.sizeof(elevation));
        aData.appendBytes(targetElevation, F.sizeof(targetElevation));
        aData.appendBytes(prevHoleElevation, F.sizeof(prevHoleElevation));
        aData.appendBytes(fallSpeed, F.sizeof(fallSpeed));
    }

    @Override
    public void postSaveToData(NSMutableData aData) {
        levelInst.gameObjects.indexOfObject(hole, aData);
    }

    @Override
    public ElevationHandler initFromData(NSData aData, IntRef index, LevelInst aLevelInst) {
        return null;
    }
}
