/*
 * Implements a brick that, when struck, starts a delayed blast, then damages nearby breakable
 * bricks and pushes collectables away. applyDamage arms the effect: it collects breakable bricks
 * within 0.68 of the brick's shape, starts a first emitter and sound, and sets performingEffect.
 * iterateByDelta then runs the fuse from the negative effectTime up to zero. At zero it fires
 * three more emitters and damages this brick. For the next 0.2 s it widens two radii, hitting
 * bricks and collectables inside them once each. The two pending lists are saved and restored with
 * the level while the effect is running.
 */
package com.evvitro.games.brickbreaker.game.core.brick;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.Damage;
import com.evvitro.games.brickbreaker.game.core.GameObjectDistanceWrapper;
import com.evvitro.games.brickbreaker.game.core.LevelInst;
import com.evvitro.games.brickbreaker.game.core.collectable.Collectable;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public class BombBrick extends Simple1HPBrick {
    public static final NSArray<String> breakSounds = new NSArray<>("");
    public boolean hasMultiDirectionEmitter;

    @Override
    public BombBrick initFromData(NSData data, IntRef offset, LevelInst theLevelInst) {
        super.initFromData(data, offset, theLevelInst);
        // The directional branch in applyDamage needs more than eight emitters. It reads emitters
        // 4 to 7.
        this.hasMultiDirectionEmitter = objectTemplate.emitterBundle.emitters.count() > 8;
        return this;
    }

    @Override
    public void postLoad() {
        super.postLoad();
        this.hasMultiDirectionEmitter = objectTemplate.emitterBundle.emitters.count() > 8;
        // Gives a fuse of 0.8 s, since iterateByDelta counts effectTime up to zero before
        // detonating.
        effectTime = -0.8f;
    }

    @Override
    public NSArray<String> getBreakSounds() {
        return breakSounds;
    }

    public NSMutableArray<GameObjectDistanceWrapper> bricksByRange;
    public EmitterInst emitterInst;
    /**
     * Per-brick velocity of the moving emitter during the fuse, chosen in applyDamage from the hit
     * direction.
     */
    public FloatPoint emitterInstVelocity = P.floatPointPWP.next();
    public NSMutableArray<Collectable> collectablesAffected;

    // Effect
    public float effectTime;


    @Override
    public boolean applyDamage(Damage damage, Object source, Object extraParam) {
        boolean handled = true;
        // Arms only on a one-point hit that would finish a one-hit-point brick. The
        // performingEffect check keeps a second hit from re-arming.
        if (hitPoints == 1 && damage.points == 1 && !performingEffect) {
            performingEffect = true;
            CircleShape ranShape = new CircleShape();
            // Range 0.68 matches the largest radius reached in iterateByDelta, so every brick
            // listed here is eventually reached.
            bricksByRange = levelInst().getGameObjectsOfClassbyDistanceToShape(new NSMutableArray<GameObjectDistanceWrapper>(), BreakableBrick.class, null, ranShape, body().getTransform(), 0.68f, this);

            collectablesAffected = ((NSMutableArray<Collectable>) P.mutableArrayPWP.next()).init();

            // Picks the emitter start and drift from the impulse signs. For example, impulse
            // (-2,-5) has x<0, y<0 and x>y, so it takes the second branch. Impulse (3,-1) fails
            // both tests and falls to the last one.
            if (hasMultiDirectionEmitter) {
                if ((damage.impulse.x >= 0) && (damage.impulse.y >= 0)) {
                    float emty = 41;
                    FloatPoint sp = position(P.FP.next());
                    applyDamage_tmp1FP.set((sp.x - 53), (sp.y - emty));
                    // Over the full 0.8 s fuse this drift moves the emitter by (20,14), from
                    // offset (-53,-41) to (-33,-27).
                    emitterInstVelocity.set(25, 17.5f);
                } else
                if ((damage.impulse.x < 0) && ((damage.impulse.y >= 0) || (damage.impulse.x > damage.impulse.y))) {
                    float emty = 35;
                    FloatPoint sp = position(P.FP.next());
                    applyDamage_tmp1FP.set((sp.x + 39), (sp.y - emty));
                    emitterInstVelocity.set(-17.5f, 28.75f);
                } else {
                    FloatPoint sp = position(P.FP.next());
                    applyDamage_tmp1FP.set((sp.x - 22), (sp.y + 47));
                    emitterInstVelocity.set(-1.25f, -23.75f);
                }

                emitterInst = levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.emitters.get(4), 0, applyDamage_tmp1FP, true, true);
                levelInst().playSound("BombBrick-Destroy");
            } else {
                // The emitter is not kept in emitterInst here, so the fuse-time movement in
                // iterateByDelta is skipped for it.
                levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.emitters.get(4), 0, Util.FloatPointZeroPool(), true, true).sourceObject = this;
                levelInst().playSound("BombBrick-Destroy-Tombs");
            }
        }

        // While the effect runs, any positive damage is reported as handled, so extra hits during
        // the fuse are absorbed.
        if (super.applyDamage(damage, source, extraParam) || (performingEffect && damage.points > 0)) {
            return handled;
        }

        return false;
    }

    @Override
    public boolean iterateByDelta(float dt) {
        if (performingEffect) {
            float oldEffectTime = effectTime;
            effectTime += dt;
            if ((effectTime < 0) && (emitterInst != null)) {
                // Moves the fuse emitter by velocity times dt each frame until detonation.
                emitterInst.setPosition(emitterInst.position(P.FP.next()).add(emitterInstVelocity.x * dt, emitterInstVelocity.y * dt));
            } else if (effectTime >= 0) {
                // True only on the frame that crosses zero, so the burst and self-damage happen
                // once. The self-damage keeps lastDamage's chain index and uses a zero impulse.
                if (oldEffectTime < 0) {
                    levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.emitters.get(5), 0, position(P.FP.next()), true, true);
                    levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.emitters.get(6), 0, position(P.FP.next()), true, true);
                    levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.emitters.get(7), 0, position(P.FP.next()), true, true);
                    super.applyDamage(Damage.newWithPoints(1, lastDamage.source, lastDamage.type, lastDamage.chainIndex, null, Vector2.Zero), this, null);
                }

                Vector2 bwPosition = worldPosition(P.V2.next());

                // The radius grows with the square root of the time since detonation. It is capped
                // at 136*0.005 = 0.68 from 0.2 s on. For example, at t = 0.05 the ratio is
                // sqrt(0.25) = 0.5, giving a radius of 0.34.
                float rangeRadius = M.MIN(M.sqrtf((effectTime / 0.2f)), 1.0f) * 136 * 0.005f;

                // Damage the bricks inside the growing radius
                while (bricksByRange.count() != 0) {
                    // Stops at the first entry beyond the radius, which treats the list as ordered
                    // nearest first. The rest waits for later frames.
                    if (bricksByRange.get(0).distance > rangeRadius) break;
                    if (bricksByRange.get(0).object instanceof BreakableBrick) {
                        BreakableBrick brick = (BreakableBrick) bricksByRange.get(0).object;

                        // The impulse points from the bomb to the brick. The chain index goes up
                        // by one for each hop of a chain reaction.
                        if (brick.hitPoints > 0) brick.applyDamage(Damage.newWithPoints(1, Enums.DamageSource.dsBrick, Enums.DamageType.dtFire, lastDamage.chainIndex + 1, null, brick.worldPosition(P.V2.next()).sub(worldPosition(P.V2.next()))), this, null);
                    }

                    // Each entry is removed once handled, so no brick is damaged twice across
                    // frames.
                    bricksByRange.removeObjectAtIndex(0);
                }

                // Affect collectables
                float affectRadius = M.MIN(M.sqrtf((effectTime / 0.2f)), 1.0f) * 300.0f * 0.005f;
                // The shared static list is cleared first so no results are left from earlier use.
                tmp1NA.clear();
                NSMutableArray<GameObjectDistanceWrapper> collectables = levelInst().getGameObjectsOfClassbyDistanceToPosition(tmp1NA, Collectable.class, null, bwPosition, affectRadius, null);
                for (GameObjectDistanceWrapper wrapper : collectables) {
                    // collectablesAffected ensures each collectable is pushed only once, even
                    // though it stays inside the growing radius.
                    if (!collectablesAffected.containsObject(wrapper.object)) {
                        Collectable collectable = (Collectable) wrapper.object;

                        // Apply impulse
                        Vector2 worldPos = collectable.body.getPosition();
                        Vector2 ranImp = iterateByDelta_tmp1Vector2.set(worldPos).sub(bwPosition);
                        // The factor is 24000*0.005*0.005 = 0.6. When the offset length equals
                        // wrapper.distance, the impulse size is 0.6*(1-d/1.5)^2. For example, d =
                        // 0.75 gives 0.6*0.25 = 0.15.
                        ranImp.scl(((1.0f / wrapper.distance) * 24000.0f * 0.005f * 0.005f) * Util.sqrf(1.0f - wrapper.distance / 1.5f));
                        collectable.body.applyLinearImpulse(ranImp, worldPos, true);

                        collectablesAffected.addObject(collectable);
                    }
                }

                // The effect ends 0.2 s after detonation, when both radii are full. The lists are
                // released then.
                if (effectTime >= 0.2f) {
                    performingEffect = false;
                    bricksByRange = null;
                    collectablesAffected = null;
                }
            }

        }

        return super.iterateByDelta(dt);
    }

    @Override
    public void loadFromData(NSData buffer, IntRef offset) {
        super.loadFromData(buffer, offset);

        // Read right after the superclass data, in the same order saveToData writes it.
        effectTime = buffer.getBytes(effectTime, offset, F.sizeof(effectTime));
    }

    @Override
    public void saveToData(NSMutableData buffer) {
        super.saveToData(buffer);

        buffer.appendBytes(effectTime, F.sizeof(effectTime));
    }

    /**
     * Static scratch objects are shared by all bomb bricks and overwritten on each use.
     */
    static FloatPoint applyDamage_tmp1FP = new FloatPoint();
    static Vector2 iterateByDelta_tmp1Vector2 = new Vector2();
    static NSMutableArray<GameObjectDistanceWrapper> tmp1NA = new NSMutableArray<>();

    @Override
    public void postLoadFromData(NSData buffer, IntRef offset) {
        // Reads the lists only if performingEffect has the same value it had at save time.
        // Otherwise the buffer offset would drift.
        if (performingEffect) {
            bricksByRange = new NSMutableArray<GameObjectDistanceWrapper>().initFromData(buffer, offset, new ExtendedRunnable<GameObjectDistanceWrapper>() {
                @Override
                public GameObjectDistanceWrapper callback(IntRef param) {
                    return new GameObjectDistanceWrapper().initFromData(buffer, param, levelInst().gameObjects);
                }
            });
            // The entries are stored as indices into levelInst().gameObjects. This must follow
            // bricksByRange, matching postSaveToData.
            collectablesAffected = new NSMutableArray<Collectable>().initFromData(buffer, offset, levelInst().gameObjects);
        } else {
            bricksByRange = null;
            collectablesAffected = null;
        }
    }

    @Override
    public void postSaveToData(final NSMutableData buffer) {


        if (performingEffect) {
            // Each wrapper is written through gameObjects, so it can be matched back to its object
            // on load.
            bricksByRange.saveToData(buffer, new ExtendedRunnable<GameObjectDistanceWrapper>() {
                @Override
                public void callback(GameObjectDistanceWrapper param) {
                    param.saveToData(buffer, levelInst().gameObjects);
                }
            });
            collectablesAffected.saveIndicesInArray(levelInst().gameObjects, buffer);
        }
    }
}
