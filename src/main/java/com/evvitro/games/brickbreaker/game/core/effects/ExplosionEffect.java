/*
 * Deals area damage that spreads out from a point over destructionEffectTime and pushes nearby
 * collectables with physics impulses. Each init picks the range, timing and force for its source
 * and then calls initializeWithTouchedObject. For ball and cannon sources that call builds a list
 * of targets sorted by distance. For a paddle source it starts an empty set of damaged objects,
 * and targets are queried again on each frame instead. It also adds an optional vertex explosion
 * and three particle emitters. Each iterateByDelta grows the radius, damages each object at most
 * once and pushes each collectable at most once. Saving works in two stages: scalar fields first,
 * then the object lists as indices into levelInst.gameObjects.
 */
package com.evvitro.games.brickbreaker.game.core.effects;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Transform;
import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.DamagableObject;
import com.evvitro.games.brickbreaker.game.core.Damage;
import com.evvitro.games.brickbreaker.game.core.DamagingFeedbackObject;
import com.evvitro.games.brickbreaker.game.core.GameObject;
import com.evvitro.games.brickbreaker.game.core.GameObjectDistanceWrapper;
import com.evvitro.games.brickbreaker.game.core.Paddles.Paddle;
import com.evvitro.games.brickbreaker.game.core.ball.Ball;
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
import com.evvitro.games.lib.vertexanim.Explosion;

public class ExplosionEffect extends DestructionEffect {

    /**
     * Full damage radius in the scaled world units returned by worldPosition.
     */
    public float destructionRange;
    /**
     * While the growing radius is still below this value, each hit deals 2 damage instead of 1.
     * Only the paddle init sets it above zero.
     */
    public float doubleDestructionRange;
    public float destructionEffectTime;
    public float effectTime;
    public float forceRadius;
    public float forceMaxValue;
    /**
     * Exactly one of objectsByRange and objectsAffected is created by initializeWithTouchedObject,
     * and a non-null objectsByRange selects the precomputed path in iterateByDelta and
     * postSaveToData.
     */
    public NSMutableArray<GameObjectDistanceWrapper> objectsByRange;
    public NSMutableArray<GameObject> objectsAffected;
    public NSMutableArray<Collectable> collectablesAffected;
    public Enums.DamageSource damageSource = Enums.DamageSource.getItem(0);

    @Override
    public ExplosionEffect initAtforPaddle(FloatPoint position, Object touchedObject, float power, Paddle sourcePaddle) {
        super.initAtforPaddle(position, touchedObject, power, sourcePaddle);
        damageSource = Enums.DamageSource.dsPaddle;
        // For power 1 the range is 226 * 0.005 = 1.13, and the inner half of it (0.565) deals
        // double damage.
        destructionRange = power * 226.0f * 0.005f;
        destructionEffectTime = 0.25f;
        doubleDestructionRange = destructionRange * 0.5f;
        forceRadius = 400.0f;
        forceMaxValue = 30000.0f;
        initializeWithTouchedObject(touchedObject, true);
        return this;
    }

    @Override
    public ExplosionEffect initAtforPaddleCannonProjectile(FloatPoint position, Object touchedObject, float power, Paddle sourcePaddle) {
        super.initAtforPaddleCannonProjectile(position, touchedObject, power, sourcePaddle);
        damageSource = Enums.DamageSource.dsPaddle;
        // A fixed 0.375 stays below the 0.68 threshold, so no vertex explosion is added; the
        // particle intensity is 0.375 / 0.52, about 0.72.
        destructionRange = 0.375f;
        destructionEffectTime = 0.1f;
        doubleDestructionRange = 0.0f;
        forceRadius = 100.0f;
        forceMaxValue = 9000.0f;
        initializeWithTouchedObject(touchedObject, false);
        return this;
    }

    @Override
    public ExplosionEffect initAtforBall(FloatPoint position, Object touchedObject, float power, Ball sourceBall) {
        super.initAtforBall(position, touchedObject, power, sourceBall);
        damageSource = Enums.DamageSource.dsBallEffect;
        // The endpoints 40 and 104 scale to 0.2 and 0.52, so this range never triggers the vertex
        // explosion and its particle intensity tops out at 1.0.
        destructionRange = M.lerp(40.0f, 104.0f, power) * 0.005f;
        destructionEffectTime = 0.125f;
        doubleDestructionRange = 0.0f;
        forceRadius = 200.0f;
        forceMaxValue = 18000.0f;
        initializeWithTouchedObject(touchedObject, false);
        return this;
    }

    /**
     * createObjectsAffected true selects the per-frame query mode (paddle). False precomputes a
     * distance list for the whole range at once (ball and cannon).
     */
    public void initializeWithTouchedObject(Object touchedObject, boolean createObjectsAffected) {
        if (!createObjectsAffected) {
            CircleShape shape = new CircleShape();
            Transform explosionTransform = new Transform();

            explosionTransform.setPosition(P.V2.next(position.x * 0.005f, position.y * 0.005f));
            explosionTransform.setRotation(0.0f);

            // iterateByDelta consumes this list from the front and stops at the first entry beyond
            // the current radius, so it relies on the entries being nearest first.
            objectsByRange = levelInst().getGameObjectsOfClassbyDistanceToShape(new NSMutableArray<GameObjectDistanceWrapper>(), Object.class, DamagableObject.class, shape, explosionTransform, destructionRange, touchedObject);
        } else {
            objectsAffected = new NSMutableArray<GameObject>().init();
        }
        collectablesAffected = new NSMutableArray<Collectable>().init();

        // With these init values, only paddle explosions with power above roughly 0.6 (0.68 /
        // 1.13) get here. The size passed converts the range back by dividing by 0.005 and then
        // doubles it, e.g. 1.13 becomes 452.
        if (destructionRange > 0.68f) {
            Explosion explosion = new Explosion();
            levelInst().explosions.addObject(explosion.initWithType(0, position, destructionRange / 0.005f * 2.0f, destructionEffectTime, levelInst().explosionVertexData));
        }

        // Normalises the range so that 0.52 gives intensity 1.0, while a full-power paddle
        // explosion (1.13) gives about 2.17.
        float intensity = destructionRange / 0.52f;

        // Adds emitters 1 to 3 of emitter bundle 1, each scaled by the same intensity for area,
        // velocity and particle size.
        for (int i = 1; i <= 3; i++) {
            EmitterInst emInst = levelInst().particleSystem.addEmitterInstWithEmitter(levelInst().gameTexture.emitterBundles.get(1).emitters.get(i), 0, position, true, true);
            emInst.emissionAreaScale.set(emInst.emissionVelocityScale.set(P.FloatPointMake_P_N(intensity, intensity)));
            emInst.setEmissionIntensity(intensity);
            emInst.particleScale = emInst.emissionIntensity();
        }
    }

    /**
     * Shared scratch list for both queries in iterateByDelta. It is cleared before each use, so it
     * holds no state between calls.
     */
    static NSMutableArray<GameObjectDistanceWrapper> tmp1NA = new NSMutableArray<GameObjectDistanceWrapper>();

    @Override
    public boolean iterateByDelta(float delta) {
        boolean retValue = true;
        effectTime += delta;
        Vector2 explosionPosition = worldPosition(P.V2.next());
        int damageToApply = 1;

        // The radius grows with the square root of elapsed time, capped at the full range. E.g.
        // with time 0.25, at 0.0625 s the ratio is sqrt(0.25) = 0.5, which gives half the range.
        float currentDestructionRange = M.MIN(M.sqrtf(effectTime / destructionEffectTime), 1.0f) * destructionRange;
        if (currentDestructionRange < doubleDestructionRange) {
            damageToApply = 2;
        }
        if (objectsByRange != null) {
            // Every entry reached is removed whether or not it is reactive, so each object is
            // considered exactly once and non-reactive ones are skipped for good.
            while (objectsByRange.count() != 0 && objectsByRange.get(0).distance <= currentDestructionRange) {
                DamagableObject objectToDamage = (DamagableObject) objectsByRange.get(0).object;
                if (objectToDamage.isReactive()) {
                    // The damage carries the vector from the explosion centre to the object.
                    objectToDamage.applyDamage(Damage.newWithPoints(damageToApply, damageSource, Enums.DamageType.dtFire, 0, null, objectToDamage.worldPosition(P.V2.next()).sub(explosionPosition)), sourceObject, null);
                    if (sourceObject instanceof DamagingFeedbackObject) {
                        ((DamagingFeedbackObject) sourceObject).objectDamaged(objectToDamage);
                    }
                }
                objectsByRange.removeObjectAtIndex(0);
            }
        } else {
            // Paddle mode re-queries everything inside the current radius on each frame.
            // objectsAffected stops repeat hits, and unlike the list path this one has no
            // isReactive check.
            tmp1NA.clear();
            for (GameObjectDistanceWrapper wrapper :
                    levelInst().getGameObjectsOfClassbyDistanceToPosition(tmp1NA, Object.class, DamagableObject.class, explosionPosition, currentDestructionRange, null)) {
                if (!objectsAffected.containsObject(wrapper.object)) {
                    DamagableObject objectToDamage = (DamagableObject) wrapper.object;
                    objectToDamage.applyDamage(Damage.newWithPoints(damageToApply, damageSource, Enums.DamageType.dtFire, 0, null, objectToDamage.worldPosition(P.V2.next()).sub(explosionPosition)), sourceObject, null);
                    if (sourceObject instanceof DamagingFeedbackObject) {
                        ((DamagingFeedbackObject) sourceObject).objectDamaged(objectToDamage);
                    }
                    objectsAffected.addObject(objectToDamage);
                }
            }
        }

        // The force radius grows on the same curve; e.g. forceRadius 400 reaches 2.0 world units.
        float currentForceRadius = M.MIN(M.sqrtf(effectTime / destructionEffectTime), 1.0f) * forceRadius * 0.005f;

        tmp1NA.clear();
        for (GameObjectDistanceWrapper wrapper :
                levelInst().getGameObjectsOfClassbyDistanceToPosition(tmp1NA, Collectable.class, null, explosionPosition, currentForceRadius, null))
        {
            if (!collectablesAffected.containsObject(wrapper.object)) {
                Collectable collectableToAffect = (Collectable) wrapper.object;
                Vector2 objectPosition = collectableToAffect.body.getPosition();
                Vector2 diff = P.V2.next(objectPosition).sub(explosionPosition);
                // impulse falls off with the distance relative to the full force radius
                diff.scl(1.0f / wrapper.distance * forceMaxValue * 0.005f * 0.005f * Util.sqrf(1.0f - wrapper.distance / (forceRadius * 0.005f)));
                // Example with forceRadius 200 (1.0) and a collectable at distance 0.5: scale =
                // 1/0.5 * 18000 * 0.000025 * (1 - 0.5)^2 = 0.225, applied to a 0.5-long diff gives
                // an impulse of about 0.11.
                collectableToAffect.body.applyLinearImpulse(diff, objectPosition, true);
                collectablesAffected.addObject(collectableToAffect);
            }
        }

        // Because the radius was capped at the full range above, a frame that jumps past the end
        // still reaches every object before the effect reports it has finished.
        retValue = effectTime >= destructionEffectTime;
        return retValue;
    }

    @Override
    public void loadFromData(NSData data, IntRef dataPtr) {
        super.loadFromData(data, dataPtr);
        // Only these two values follow the base fields, and they are read in the same order
        // saveToData writes them.
        destructionRange = data.getBytes(destructionRange, dataPtr, F.sizeof(destructionRange));
        effectTime = data.getBytes(effectTime, dataPtr, F.sizeof(effectTime));
    }

    @Override
    public void saveToData(NSMutableData data) {
        super.saveToData(data);
        data.appendBytes(destructionRange, F.sizeof(destructionRange));
        data.appendBytes(effectTime, F.sizeof(effectTime));
    }

    @Override
    public void postLoadFromData(NSData data, IntRef dataPtr) {
        // The flag written by postSaveToData says which list comes next. The collectables list
        // always follows it, so the read order must mirror postSaveToData exactly.
        if (data.getBoolAtIndex(dataPtr)) {
            objectsByRange = new NSMutableArray<GameObjectDistanceWrapper>().initFromData(data, dataPtr, new ExtendedRunnable<GameObjectDistanceWrapper>(this) {
                @Override
                public GameObjectDistanceWrapper callback(IntRef i) {
                    // Each distance entry reads back its object as an index into
                    // levelInst.gameObjects.
                    return new GameObjectDistanceWrapper().initFromData(data, i, ((ExplosionEffect) this.ref).levelInst.gameObjects);
                }
            });
        } else {
            objectsAffected = new NSMutableArray<GameObject>().initFromData(data, dataPtr, levelInst().gameObjects);
        }
        collectablesAffected = new NSMutableArray<Collectable>().initFromData(data, dataPtr, levelInst().gameObjects);
    }

    @Override
    public void postSaveToData(NSMutableData data) {
        // The flag is written first so that postLoadFromData can rebuild the same mode.
        data.appendBool(objectsByRange != null);
        if (objectsByRange != null) {
            objectsByRange.saveToData(data, new ExtendedRunnable<GameObjectDistanceWrapper>(this) {
                @Override
                public void callback(GameObjectDistanceWrapper o) {
                    o.saveToData(data, ((ExplosionEffect) ref).levelInst.gameObjects);
                }
            });
        } else {
            objectsAffected.saveIndicesInArray(levelInst().gameObjects, data);
        }
        collectablesAffected.saveIndicesInArray(levelInst().gameObjects, data);
    }
}
