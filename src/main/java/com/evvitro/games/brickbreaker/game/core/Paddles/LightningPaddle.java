/*
 * Turns a charged shot into a chain of lightning. fireWithScale strikes the nearest brick in a
 * thin box reaching out from the paddle and starts a set of weighted end points with that first
 * bolt. During the strike window of iterateByDelta, every 0.075 s it picks an end point and
 * branches a new bolt to one of the nearest breakable bricks still standing. Each strike does one
 * point of damage, uses up range and adds a new end point. The chain stops when the window, the
 * range or the targets run out. Per-tick values go through saveToData. The bolt, brick and
 * end-point lists go through postSaveToData as indices into the level's arrays.
 */
package com.evvitro.games.brickbreaker.game.core.Paddles;

import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.Damage;
import com.evvitro.games.brickbreaker.game.core.GameObject;
import com.evvitro.games.brickbreaker.game.core.GameObjectDistanceWrapper;
import com.evvitro.games.brickbreaker.game.core.brick.BreakableBrick;
import com.evvitro.games.brickbreaker.game.core.brick.Brick;
import com.evvitro.games.brickbreaker.game.core.effects.LightningEndPoint;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.NSPredicate;
import com.evvitro.games.lib.interop.PredicateFilter;
import com.evvitro.games.lib.particles.Emitter;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.RandomEventGenerator;
import com.evvitro.games.lib.util.Util;
import com.evvitro.games.lib.vertexanim.Lightning;
import com.evvitro.games.lib.vertexanim.ObjectPosition;

public class LightningPaddle extends ChargablePaddle {
    public EmitterInst fireEmitterInst;
    public Emitter lightningEmitter;
    /**
     * Index 0 is the main bolt from the paddle centre. Indices 1 and 2 come from 55 units either
     * side and draw no glow.
     */
    public NSArray<Lightning> lightnings; // 3 lightnings
    public float effectTime;
    public NSMutableArray<BreakableBrick> targetedBricks; // filled by Lightnings emitted
    /**
     * Weighted set of points that new branches can start from. A weight set to zero disables that
     * point.
     */
    public RandomEventGenerator<LightningEndPoint> lightningEndPoints;
    public float nextLightningTimeLeft; // time left before next strike
    public float lightningRangeLeft; // how much distance is possible changing targets
    /**
     * Index into lightningEndPoints of the point picked most recently.
     */
    public int currentLightningEndPoint;

    @Override
    public void postLoad() {
        super.postLoad();

        // Bolt-impact burst, added at each brick struck.
        lightningEmitter = levelInst().gameTexture.emitterBundles.get(3).emitters.get(1);
        fireEmitterInst = levelInst().particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(19), 0, Util.FloatPointZeroNew(), true, false);
    }

    @Override
    public void destroy() {
        levelInst().particleSystem.removeEmitterInst(fireEmitterInst);
        super.destroy();
    }

    @Override
    public void fireWithScale(float scale) {
        super.fireWithScale(scale);

        fireIteration = 0.70000005f;
        firePostIteration = 0.25f;
        // Starting at -firePostIteration puts off the first chain strike: iterateByDelta only
        // strikes once effectTime reaches 0, which is 0.25 s later.
        effectTime = -firePostIteration;
        nextLightningTimeLeft = 0;
        // The budget is scale × 2400 × 0.005, so scale 1.0 gives 12. Each chained strike subtracts
        // its brick's distance.
        lightningRangeLeft = scale * 2400.0f * 0.005f;
        fireEmitterInst.setActive(true);

        // preparing first bolt
        float collidableTopBodyOffset = levelInst().getCollidableTopBodyOffset();
        PolygonShape shape = new PolygonShape();
        // A box 0.275 half-wide, stretching in body-local y from the origin to
        // (collidableTopBodyOffset − 1530) × 0.005. It uses the same 0.005 factor as the range.
        shape.setAsBox(0.275f, (-collidableTopBodyOffset + 1530.0f) * 0.5f * 0.005f, P.V2.next(0, (collidableTopBodyOffset - 1530.0f) * 0.5f * 0.005f), 0);
        NSMutableArray<GameObject> objs = levelInst().getGameObjectsOfClassoverlappingWithShape(P.getNSMA_GO_tmp1(), Brick.class, null, shape, body().getTransform(), null);
        FloatPoint center = position(P.FP.next());
        Brick brick = null;
        FloatPoint brickCenter = P.floatPointPWP.next(F.MAXFLOAT, F.MAXFLOAT);
        for (GameObject obj : objs) {
            Brick b = (Brick) obj;
            FloatPoint bc = b.center(P.FP.next());

            // Keeps the brick with the largest centre y. On a tie, it keeps the one horizontally
            // closer to the paddle. The null check keeps the MAXFLOAT start value from ever
            // winning.
            if (brick == null || bc.y > brickCenter.y || (bc.y == brickCenter.y && M.fabsf(bc.x - center.x) < M.fabsf(brickCenter.x - center.x))) {
                brick = b;
                brickCenter = bc;
            }
        }

        // With no brick hit, the bolts aim at a fixed point above the paddle's x at the collidable
        // top, and have no target object.
        FloatPoint brickCenterOffset = (brick != null) ? brick.centerOffset : P.FloatPointMake_P_N(center.x, collidableTopBodyOffset + levelInst().levelOffset);

        lightnings = new NSArray<>(new Lightning[]{new Lightning().initWithOrigin(center,
            new ObjectPosition().initWithObject(brick, brickCenterOffset),
            -1, 0, 0.70000005f, false, false, levelInst().lightningVertexData),
            new Lightning().initWithOrigin(P.FloatPointMake_P_N(center.x - 55.0f, center.y),
                            new ObjectPosition().initWithObject(brick, brickCenterOffset),
                            -1, 2, 0.70000005f, true, true, levelInst().lightningVertexData),
            new Lightning().initWithOrigin(P.FloatPointMake_P_N(center.x + 55.0f, center.y),
                    new ObjectPosition().initWithObject(brick, brickCenterOffset),
                    -1, 2, 0.70000005f, false, true, levelInst().lightningVertexData)
            });
        lightnings.get(1).shouldDrawGlow = false;
        lightnings.get(2).shouldDrawGlow = false;
        levelInst().lightnings.addObjectsFromArray(lightnings);

        targetedBricks = new NSMutableArray<BreakableBrick>().initWithCapacity(20);
        // Bricks that are not breakable still get the impact burst but take no damage and are not
        // recorded.
        if (brick != null) {
            levelInst().particleSystem.addEmitterInstWithEmitter(lightningEmitter, 0, brickCenter, true, true);

            if (brick instanceof BreakableBrick) {
                // One point of damage, with the direction taken from the paddle's world position
                // to the brick's world centre.
                brick.applyDamage(Damage.newWithPoints(1,
                        Enums.DamageSource.dsPaddle,
                        Enums.DamageType.dtLightning,
                        0,
                        null,
                        brick.worldCenter(P.V2.next()).sub(worldPosition(P.V2.next()))
                ), this, null);

                // Recording the first target lets later end-point filtering take it into account.
                targetedBricks.addObject((BreakableBrick) brick);
            }
        }

        lightningEndPoints = new RandomEventGenerator<LightningEndPoint>().initWithEventCount(0);
        // The root end point wraps the main bolt, with weight 6.
        lightningEndPoints.addEventWithObject(new LightningEndPoint().initWithLightning(lightnings.get(0), levelInst), 6.0f);
    }

    @Override
    public void removeAllEffects() {
        super.removeAllEffects();

        // Clearing lightnings alone is enough to stop iterateByDelta, because all chain work there
        // is guarded by it.
        if (lightnings != null) {
            lightnings = null;
            fireEmitterInst.setActive(false);
        }
    }

    @Override
    public boolean iterateByDelta(float delta) {
        boolean result = super.iterateByDelta(delta);

        if (lightnings != null) {
            FloatPoint center = position(P.FP.next());
            float oldEffectTime = effectTime;

            // Bolt origins follow the paddle every tick, keeping the same ±55 offsets used at
            // creation.
            lightnings.get(0).setOrigin(center, -1);
            lightnings.get(1).setOrigin(P.FloatPointMake_P_N(center.x - 55.0f, center.y), -1);
            lightnings.get(2).setOrigin(P.FloatPointMake_P_N(center.x + 55.0f, center.y), -1);

            effectTime += delta;
            // Only the tick that crosses 0.45 turns the fire emitter off.
            if (effectTime >= 0.45000002f && oldEffectTime < 0.45000002f) {
                fireEmitterInst.setActive(false);
            }

            // Strikes run only while effectTime is in [0, 1.5). From 1.5 to 2.0 nothing changes,
            // which matches the 0.5 duration given to branch bolts. At 2.0 everything is cleared.
            if (effectTime >= 0.0f && effectTime < 1.5f) {
                // finding brick destination - bouncing lightnings
                for (int i = 0; i < lightningEndPoints.eventCount; i++) {
                    // End points whose own update returns true are disabled by setting their
                    // weight to zero.
                    if (lightningEndPoints.objectForEvent(i).iterateByDelta(delta)) {
                        lightningEndPoints.setProbability(0.0f, i);
                    }
                }

                nextLightningTimeLeft -= delta;
                if (nextLightningTimeLeft <= 0.0f) {
                    // choose the end point to propagate the next lightning from

                    // condition all lightning end points on targeted bricks
                    for (int i = 0; i < lightningEndPoints.eventCount; i++) {
                        if (lightningEndPoints.probabilityForEvent(i) != 0) {
                            lightningEndPoints.objectForEvent(i).filterBricksUsingTargetedBricks(targetedBricks);
                            if (lightningEndPoints.objectForEvent(i).bricksByRange.count() == 0) {
                                lightningEndPoints.setProbability(0.0f, i);
                            }
                        }
                    }

                    LightningEndPoint endPoint;
                    // The root end point is preferred for as long as it has any weight left.
                    // Otherwise the pick is random, by weight.
                    if (lightningEndPoints.probabilityForEvent(0) != 0) {
                        currentLightningEndPoint = 0;
                    } else {
                        currentLightningEndPoint = lightningEndPoints.randomEvent();
                    }

                    endPoint = lightningEndPoints.objectForEvent(currentLightningEndPoint);

                    // With every weight at zero, jumping effectTime to 1.5 ends the strike phase.
                    if (lightningEndPoints.sumProbability == 0) {
                        effectTime = 1.5f;
                    } else {
                        NSMutableArray<GameObjectDistanceWrapper> bricks = endPoint.bricksByRange;
                        // Keeps only breakable bricks with hit points left. Bricks destroyed since
                        // the list was built are dropped.
                        bricks.filterUsingPredicate(NSPredicate.predicateWithFormat(new PredicateFilter<GameObjectDistanceWrapper>() {
                            @Override
                            public boolean check(GameObjectDistanceWrapper gameObjectDistanceWrapper, Object params) {
                                return gameObjectDistanceWrapper.object instanceof BreakableBrick && ((BreakableBrick) (gameObjectDistanceWrapper.object)).hitPoints > 0;
                            }
                        }));
                        if (bricks.count() == 0) {
                            effectTime = 1.5f;
                        } else {
                            // random pick among the first five bricks by range
                            int brickIndex = F.arc4random() % M.MIN(5, bricks.count());
                            BreakableBrick brick = (BreakableBrick) bricks.get(brickIndex).object;
                            FloatPoint targetPosition = brick.center(P.FP.next());
                            LightningEndPoint oldEndPoint = lightningEndPoints.objectForEvent(0);
                            // The branch starts from a copy of the chosen end point's target and
                            // ends at the new brick, with a 0.5 duration.
                            Lightning newBranch = new Lightning().initWithOriginObject(
                                    new ObjectPosition().initByCopyingObjectPosition(endPoint.lightning.targetObject), new ObjectPosition().initWithObject(brick, brick.centerOffset),
                                    -1, 3, 0.5f, true, true, levelInst().lightningVertexData);
                            levelInst().lightnings.addObject(newBranch);
                            levelInst().particleSystem.addEmitterInstWithEmitter(lightningEmitter, 0, targetPosition, true, true);

                            brick.applyDamage(Damage.newWithPoints(1,
                                    Enums.DamageSource.dsPaddle,
                                    Enums.DamageType.dtLightning,
                                    0,
                                    null,
                                    brick.worldCenter(P.V2.next()).sub(worldPosition(P.V2.next()))
                            ), this, null);

                            // Each strike spends the distance stored with the chosen entry from
                            // the remaining range.
                            lightningRangeLeft -= bricks.get(brickIndex).distance;
                            nextLightningTimeLeft = 0.075f;

                            // The brick leaves this end point's list and is added to
                            // targetedBricks, so other end points can filter it out too.
                            bricks.removeObjectAtIndex(brickIndex);
                            targetedBricks.addObject(brick);
                            // lower the probability of the end point just used
                            lightningEndPoints.incrementProbability(-1.0f, currentLightningEndPoint);
                            lightningEndPoints.addEventWithObject(new LightningEndPoint().initWithLightning(
                                    newBranch,
                                    oldEndPoint.lightning.targetObject.position(P.FP.next()), oldEndPoint.maxRange * (0.15f + 0.5f * M.sqrtf(effectTime / 1.5f)),
                                    levelInst
                            ), F.arc4random() % 5 / 2 + 1);
                            currentLightningEndPoint = lightningEndPoints.randomEvent();

                            levelInst().playSound("Ball-Collision-Lightning");

                            // The chain ends early once the window has passed or the range budget
                            // is used up.
                            if (effectTime >= 1.5f || lightningRangeLeft <= 0) {
                                effectTime = 1.5f;
                            }
                        }
                    }
                }
            } else if (effectTime >= 2.0f) {
                // Runs once effectTime reaches 2.0. It drops all chain state and zeroes
                // fireIteration, so the side cannons and the emitter go idle.
                lightnings = null;
                lightningEndPoints = null;
                targetedBricks = null;
                fireIteration = 0.0f;

                endFireSound();
            }
        }

        return result;
    }

    @Override
    public boolean shouldDrawSideCannons() {
        return super.shouldDrawSideCannons() || fireIteration > 0.0f;
    }

    @Override
    public void postDrawWithMatrix(GLKMatrix4 matrix) {
        super.postDrawWithMatrix(matrix);
        if (firePostIteration > 0.0f) {
            // Drawn with the unshifted matrix, using the add variant of the draw.
            fireEmitterInst.drawUsingAddWithMatrix(matrix, levelInst().globalTint);
            levelInst().glUtil.bindFloatColor(levelInst().globalTint);
        }
    }

    @Override
    public void loadFromData(NSData data, IntRef index) {
        super.loadFromData(data, index);
        effectTime = data.getBytes(effectTime, index, F.sizeof(effectTime));
        nextLightningTimeLeft = data.getBytes(nextLightningTimeLeft, index, F.sizeof(nextLightningTimeLeft));
        lightningRangeLeft = data.getBytes(lightningRangeLeft, index, F.sizeof(lightningRangeLeft));

        // Emitter activity is not saved. It is rebuilt from fireIteration, which the base has
        // restored.
        fireEmitterInst.setActive((fireIteration >0));
    }

    @Override
    public void saveToData(NSMutableData data) {
        super.saveToData(data);
        data.appendBytes(effectTime, F.sizeof(effectTime));
        data.appendBytes(nextLightningTimeLeft, F.sizeof(nextLightningTimeLeft));
        data.appendBytes(lightningRangeLeft, F.sizeof(lightningRangeLeft));
    }

    @Override
    public void postLoadFromData(NSData data, IntRef index) {
        // Reads the layout written by postSaveToData: a presence flag, the bolt indices into level
        // lightnings, the brick indices into gameObjects, the end points, then the current index.
        // Those level arrays must hold the same entries in the same order as when saved.
        if (data.getBoolAtIndex(index)) {
            lightnings = new NSMutableArray<Lightning>().initFromData(data, index, levelInst().lightnings);
            targetedBricks = new NSMutableArray<BreakableBrick>().initFromData(data, index, levelInst().gameObjects);
            lightningEndPoints = new RandomEventGenerator<LightningEndPoint>().initFromData(data, index, new ExtendedRunnable() {
                @Override
                public LightningEndPoint callback(IntRef index) {
                    return new LightningEndPoint().initFromData(data, index, levelInst);
                }
            }
            );
            currentLightningEndPoint = data.getBytes(currentLightningEndPoint, index, F.sizeof(currentLightningEndPoint));
        } else {
            lightnings = null;
            lightningEndPoints = null;
            targetedBricks = null;
        }
    }

    @Override
    public void postSaveToData(NSMutableData data) {
        // Saves references as indices into the level's arrays rather than the objects themselves.
        // Nothing follows the flag when no chain is active.
        data.appendBool((lightnings != null));
        if (lightnings != null) {
            lightnings.saveIndicesInArray(levelInst().lightnings, data);
            targetedBricks.saveIndicesInArray(levelInst().gameObjects, data);
            lightningEndPoints.saveToData(data, new ExtendedRunnable() {
                @Override
                public void callback(Object obj) {
                    ((LightningEndPoint) obj).saveToData(data);
                }
            });
            data.appendBytes(currentLightningEndPoint, F.sizeof(currentLightningEndPoint));
        }
    }

    @Override
    public String chargeProgressKeyName() {
        return "PaddleChargeProgress-Lightning";
    }

    @Override
    public String fireSound() {
        return "Paddle-ChargeProjectile-Lightning";
    }
}
