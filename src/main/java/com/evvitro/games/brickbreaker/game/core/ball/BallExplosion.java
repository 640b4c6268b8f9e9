/*
 * Runs a fire explosion around a point: it collects nearby breakable bricks once, then over 0.15
 * seconds a growing reach burns them nearest first, and nearby collectables each get one outward
 * push. initAt must run first, since it fills bricksByRange and collectablesAffected, which
 * iterateByDelta then consumes and grows frame by frame. Progress lives in destructionRange and
 * effectTime, written by saveToData, while postSaveToData writes the two lists as indices into
 * levelInst.gameObjects so they can be rebuilt against the loaded objects.
 */
package com.evvitro.games.brickbreaker.game.core.ball;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Transform;
import com.evvitro.games.brickbreaker.game.core.Core;
import com.evvitro.games.brickbreaker.game.core.GameObjectDistanceWrapper;
import com.evvitro.games.brickbreaker.game.core.brick.BreakableBrick;
import com.evvitro.games.brickbreaker.game.core.collectable.Collectable;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public class BallExplosion extends BallDestructionEffect {
    /**
     * Full burn radius in world units; the 0.005 factor is the same one that turns position into
     * the physics transform below.
     */
    public float destructionRange;
    /**
     * Candidate bricks with their distance from the centre, taken off the front as the reach
     * passes them.
     */
    public NSMutableArray<GameObjectDistanceWrapper> bricksByRange;
    /**
     * Collectables already pushed, so each gets at most one impulse even though the query repeats
     * every frame.
     */
    public NSMutableArray<Collectable> collectablesAffected;
    public float effectTime;

    @Override
    public BallExplosion initAt(FloatPoint aPosition, Object aExeptObject, float destructionPower, Ball aBall) {
        super.initAt(aPosition, aExeptObject, destructionPower, aBall);
        destructionRange = Util.lerp(40.0f, 104.0f, destructionPower) * 0.005f;

        CircleShape circleShape = new CircleShape();
        Transform transform = new Transform(new Vector2(position.x * 0.005f, position.y * 0.005f), 0.0f);
        // The query leaves out aExeptObject, so that object is never burned by this sweep.
        bricksByRange = levelInst.getGameObjectsOfClass(BreakableBrick.class, circleShape, transform, destructionRange, aExeptObject);

        collectablesAffected = new NSMutableArray<Collectable>();

        float particleSize = Util.lerp(0.3846154f, 1.0f, destructionPower);
        // Emitters 1 to 3 of emitter bundle 1 start at the centre, and each takes particleSize for
        // area scale, velocity scale, particle scale and intensity.
        for (int i = 1; i <= 3; i++) {
            EmitterInst flameInst = levelInst.particleSystem.addEmitterInstWithEmitter(levelInst.gameTexture.emitterBundles.get(1).emitters.get(i), 0, position, true, true);
            flameInst.emissionAreaScale.set(flameInst.emissionVelocityScale.set(particleSize, particleSize));
            flameInst.particleScale = particleSize;
            flameInst.setEmissionIntensity(particleSize);
        }
        return this;
    }

    @Override
    public Body getBody() {
        // The effect has no physics body of its own; it acts only through queries, damage and
        // impulses.
        return null;
    }

    @Override
    public boolean iterateByDelta(float delta) {
        effectTime += delta;

        Vector2 worldPosition = worldPosition(P.V2.next());
        // The reach is derived from effectTime relative to the 0.15 s duration, multiplied by
        // destructionRange.
        float destructionRangeLeft = M.MIN(M.sqrtf(effectTime / 0.15f), 1.0f) * destructionRange;
        // This relies on bricksByRange being ordered by increasing distance, because the loop
        // stops at the first brick still out of reach; each brick is then taken once, nearest
        // first.
        while (bricksByRange.count() != 0 && bricksByRange.get(0).distance <= destructionRangeLeft) {
            BreakableBrick breakableBrick = (BreakableBrick) bricksByRange.get(0).object;
            // Bricks already at zero hit points are removed without damage or a ball notification.
            if (breakableBrick.hitPoints > 0) {
                breakableBrick.applyDamage(1, Core.DamageSource.dsBallEffect, Core.DamageType.dtFire, breakableBrick.worldPosition(P.V2.next()).sub(worldPosition));
                ball.objectDamaged(breakableBrick);
            }
            bricksByRange.removeObjectAtIndex(0);
        }

        // Collectables use their own reach, which tops out at 200 * 0.005 = 1.0 world units, the
        // same 1.0 the falloff below divides by.
        destructionRangeLeft = M.MIN(M.sqrtf(effectTime / 0.15f), 1.0f) * 200f * 0.005f;
        // This query runs afresh each frame with the current reach; collectablesAffected filters
        // out the ones already pushed.
        NSMutableArray<GameObjectDistanceWrapper> colectiblesbyrange = levelInst.getGameObjectsOfClass(Collectable.class, worldPosition, destructionRangeLeft, null);
        for (GameObjectDistanceWrapper wrapper : colectiblesbyrange) {
            if (!collectablesAffected.containsObject(wrapper.object)) {
                Collectable collectable = (Collectable) wrapper.object;
                Vector2 collectableWorldPos = collectable.body.getPosition();
                // Offset from the centre to the collectable, which sets the push direction.
                collectableWorldPos = P.V2.next(collectableWorldPos).sub(worldPosition);

                // push strength falls off with distance from the explosion
                float multi = 1.0f / wrapper.distance * 18000.0f * 0.005f * 0.005f;
                // If the offset length equals wrapper.distance d, the impulse length is 0.45 * (1
                // - d)^2. At d = 0.5 that is 0.45 * 0.25 = 0.1125, and at the 1.0 edge it is 0.
                multi *= Util.sqrf(1.0f - wrapper.distance / 1.0f);
                collectableWorldPos.scl(multi);

                collectable.body.applyLinearImpulse(collectableWorldPos, collectable.body.getPosition(), true);

                collectablesAffected.addObject(collectable);
            }
        }

        // The result turns true once 0.15 s of effect time have run.
        return effectTime >= 0.15f;
    }

    @Override
    public void loadFromData(NSData data, IntRef index) {
        super.loadFromData(data, index);
        // Fields are read in the order saveToData writes them: destructionRange, then effectTime.
        destructionRange = data.getBytes(destructionRange, index, F.sizeof(destructionRange));
        effectTime = data.getBytes(effectTime, index, F.sizeof(effectTime));
    }

    @Override
    public void saveToData(NSMutableData data) {
        super.saveToData(data);
        data.appendBytes(destructionRange, F.sizeof(destructionRange));
        data.appendBytes(effectTime, F.sizeof(effectTime));
    }

    public void postLoadFromData(final NSData data, IntRef index) {
        // The lists are read back in the order postSaveToData wrote them, and each wrapper's
        // object is resolved through levelInst.gameObjects.
        bricksByRange = new NSMutableArray<GameObjectDistanceWrapper>(data, index, new ExtendedRunnable<GameObjectDistanceWrapper>() {
            @Override
            public GameObjectDistanceWrapper callback(IntRef index) {
                return new GameObjectDistanceWrapper().initFromData(data, index, levelInst.gameObjects);
            }
        });
        collectablesAffected = new NSMutableArray<Collectable>(data, index, levelInst.gameObjects);
    }

    @Override
    public void postSaveToData(final NSMutableData data) {
        bricksByRange.saveToData(data, new ExtendedRunnable<GameObjectDistanceWrapper>() {
            @Override
            public void callback(GameObjectDistanceWrapper object) {
                object.saveToData(data, levelInst.gameObjects);
            }
        });
        // Collectables are stored as their indices in levelInst.gameObjects, after the brick
        // wrappers.
        collectablesAffected.saveIndicesInArray(levelInst.gameObjects, data);
    }

}
