/*
 * Animates a cannon fireball that flies in a straight line from a source point to a target point,
 * then damages whatever is under its landing spot. `initWithTarget` (or `initFromData` when
 * restoring) attaches a particle trail and a target-ring explosion, and `updateEmitterVelocity`
 * derives the flight duration from the distance. `iterateByDelta` advances a 0-to-1 progress value
 * that `position` uses for interpolation. On the step that crosses 1 it checks the paddle and
 * damageable objects, then calls `explode`, and it reports itself finished 0.2 time units later.
 * `remove` cuts the flight short at the current point.
 */
package com.evvitro.games.brickbreaker.game.core.brick;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.evvitro.games.lib.box2dex.Collision;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.Transform;
import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.DamagableObject;
import com.evvitro.games.brickbreaker.game.core.Damage;
import com.evvitro.games.brickbreaker.game.core.LevelInst;
import com.evvitro.games.brickbreaker.game.core.mine.MineLevelInst;
import com.evvitro.games.brickbreaker.game.core.projectile.ProjectileObject;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.particles.EmitterBundle;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.particles.PositionedObject;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;
import com.evvitro.games.lib.vertexanim.Explosion;

public class MineSideCannonFireBall implements ProjectileObject, PositionedObject {
    public FloatPoint sourcePosition = P.floatPointPWP.next();
    public FloatPoint targetPosition = P.floatPointPWP.next();
    public EmitterInst emitterInst;
    public EmitterBundle emitterBundle;
    public Frame frame;
    /**
     * Flight progress: 0 at the source and 1 at impact; it keeps growing past 1 until the
     * post-impact delay has run out.
     */
    public float effectIteration;
    /**
     * Flight duration in delta units, computed in `updateEmitterVelocity` and not saved, so
     * loading recomputes it.
     */
    public float effectTime;
    public Explosion targetRing;

    public MineLevelInst levelInst;

    /**
     * Shared static scratch point used only by `remove`.
     */
    static FloatPoint tmp1FP = new FloatPoint();


    public MineSideCannonFireBall initWithTarget(FloatPoint aTarget, FloatPoint aSource, LevelInst aLevelInst) {
        levelInst = (MineLevelInst)aLevelInst;

        frame = levelInst.scenes.texture.frameGroups.get(0).frames.get(5);
        emitterBundle = levelInst.scenes.texture.emitterBundles.get(0);

        // The trail emitter starts at a zero point and gets this fireball as its `sourceObject`.
        emitterInst = levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(0), 0, Util.FloatPointZeroPool(), false, true);
        emitterInst.sourceObject = this;
        sourcePosition.set(aSource);
        targetPosition.set(aTarget);
        // Must run before the ring is created, because the ring's duration argument is
        // `effectTime`, which this call computes.
        updateEmitterVelocity();

        targetRing = levelInst.explosions.addAndReturnObject(new Explosion().initWithType(2, targetPosition, 100.0f, effectTime, levelInst.explosionVertexData));
        return this;
    }

    @Override
    public MineSideCannonFireBall initFromData(NSData aData, IntRef anIndex, LevelInst aLevelInst) {
        levelInst = (MineLevelInst)aLevelInst;
        frame = levelInst.scenes.texture.frameGroups.get(0).frames.get(5);
        emitterBundle = levelInst.scenes.texture.emitterBundles.get(0);
        emitterInst = levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(0), 0, Util.FloatPointZeroPool(), false, true);
        emitterInst.sourceObject = this;
        // `emitterInst` already exists here, which `loadFromData` needs because it ends by setting
        // the emitter's velocity.
        loadFromData(aData, anIndex);
        return this;
    }

    @Override
    public void destroy() {
        levelInst.particleSystem.removeEmitterInst(emitterInst);
    }

    @Override
    public Vector2 worldPosition(Vector2 vec) {
        FloatPoint p = position(P.FP.next());
        // Scales game coordinates to physics-world coordinates by 0.005; for example, a point at
        // (200, 400) becomes (1, 2).
        vec.set(p.x * 0.005f, p.y * 0.005f);
        return vec;
    }

    @Override
    public Body body() {
        // The fireball has no physics body; its hits are found by the manual overlap tests in
        // `iterateByDelta`.
        return null;
    }

    @Override
    public FloatPoint position(FloatPoint pnt) {
        // Linear interpolation by `effectIteration`, which stays at the target once progress
        // reaches or passes 1.
        return Util.FloatPointLerp(pnt, sourcePosition, targetPosition, effectIteration);
    }

    @Override
    public void postIterate() {
    }

    @Override
    public int groundLayer() {
        return 0;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean isReactive() {
        return false;
    }

    @Override
    public Enums.SaveType saveType() {
        return Enums.SaveType.stDynamic;
    }

    public void explode() {
        levelInst.particleSystem.removeEmitterInst(emitterInst);
        // Clearing `targetRing` here is why `remove` must finish the ring before calling this
        // method.
        emitterInst = null;
        targetRing = null;
        // Emitters 6 and 7 of the bundle are placed at the current position, which after impact is
        // the target.
        levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(6), 0, position(P.FP.next()), true, true);
        levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(7), 0, position(P.FP.next()), true, true);

        levelInst.playSound("MineSideCannonFireBall-Destroy");
    }


    @Override
    public void remove() {
        // Moves both endpoints onto the current point, so later `position` calls return this spot
        // whatever the progress is.
        sourcePosition.set(targetPosition.set(position(tmp1FP)));
        // With progress held at 1 or more, `iterateByDelta` can never see a crossing of 1 again,
        // so no second impact runs, and the overlay stops drawing.
        effectIteration = M.MAX(effectIteration, 1.0f);

        if (targetRing != null)
            targetRing.finish();
        explode();
    }

    public void updateEmitterVelocity() {
        FloatPoint vec = new FloatPoint(targetPosition.x - sourcePosition.x, targetPosition.y - sourcePosition.y);
        // The fireball travels at 350 units per delta unit; for example, a distance of 700 gives
        // `effectTime` 2, the divided vector has length 350, and the trail moves at a quarter of
        // that, 87.5.
        effectTime = M.hypotf(vec.x, vec.y) / 350.0f;
        vec.x /= effectTime;
        vec.y /= effectTime;
        emitterInst.velocity.set(vec.x * 0.25f, vec.y * 0.25f);
    }

    @Override
    public boolean iterateByDelta(float delta) {
        boolean result = false;
        float prev = effectIteration;
        // Dividing by `effectTime` makes the progress reach 1 after exactly `effectTime` of
        // accumulated delta.
        effectIteration += delta / effectTime;
        // The check on the previous value makes the impact block run only on the single step that
        // crosses 1.
        if (prev < 1.0f && effectIteration >= 1.0f) {
            effectIteration = M.MAX(effectIteration, 1.0f);

            Body paddleBody = levelInst.paddle.body();
            CircleShape cs = new CircleShape();
            Transform t1 = new Transform();
            // The impact area is a circle of radius 0.5 physics units (100 game units) centred on
            // the landing point.
            cs.setRadius(0.5f);
            t1.setPosition(worldPosition(P.V2.next()));
            t1.setRotation(0.0f);

            boolean brokePaddle = false;

            // A paddle with a shield fixture is never destroyed; without a shield, overlap with
            // any one of its fixtures is enough.
            if (levelInst.paddle.shieldFixture == null) {
                for (Fixture brickFixture : paddleBody.getFixtureList()) {
                    if (Collision.testOverlap(cs, 0, brickFixture.getShape(), 0, t1, paddleBody.getTransform())) {
                        brokePaddle = true;
                        break;
                    }
                }
            }


            if (brokePaddle) {
                levelInst.destroyPaddle();
            }

            //Collect objects hit
            NSMutableArray objHit = levelInst.getGameObjectsOfClassoverlappingWithShape(P.getNSMA_DO_tmp1(), Object.class, DamagableObject.class, cs, t1, null);

            //Deal damage
            for (Object o : objHit) {
                DamagableObject damagableObject = (DamagableObject) o;
                // Each overlapping damageable object takes 1 point of collision damage from the
                // level.
                damagableObject.applyDamage(Damage.newWithPoints(1, Enums.DamageSource.dsLevel, Enums.DamageType.dtCollision, 0, null, Vector2.Zero), null, null);
            }

            //Explode
            explode();
        } else if (effectIteration >= 1.0f + (0.2f / effectTime)) {
            result = true;
        }
        return result;
    }

    @Override
    public void drawWithMatrix(GLKMatrix4 aMatrix) {

    }

    @Override
    public void drawEffectWithMatrix(GLKMatrix4 aMatrix) {

    }

    @Override
    public void drawOverlayWithMatrix(GLKMatrix4 aMatrix) {
        // Draws only while in flight. The spin is `effectIteration` × `effectTime` × 3π, which is
        // elapsed time × 3π radians. The scale falls from 1.25 at launch to 1.0 at impact.
        if (effectIteration < 1.0f) {
            levelInst.glUtil.bind2DMatrix(GLUtil.GLKMatrix4Scale2Self(GLKit.GLKMatrix4RotateZSelf(GLUtil.GLKMatrix4Translate2(P.M4_bind1, aMatrix, position(P.FP.next())), effectIteration * effectTime * (float) Math.PI * 3.0f), M.cosf(effectIteration * (float) Math.PI * 0.5f) * 0.25f + 1.0f));
            frame.draw();
        }
    }

    @Override
    public void loadFromData(NSData aData, IntRef anIndex) {
        // The read order (source, target, progress) must match the write order in `saveToData`.
        sourcePosition = aData.getBytes(sourcePosition, anIndex, F.sizeof(sourcePosition));
        targetPosition = aData.getBytes(targetPosition, anIndex, F.sizeof(targetPosition));
        effectIteration = aData.getBytes(effectIteration, anIndex, F.sizeof(effectIteration));
        updateEmitterVelocity();
    }

    @Override
    public void saveToData(NSMutableData aData) {
        aData.appendBytes(sourcePosition, F.sizeof(sourcePosition));
        aData.appendBytes(targetPosition, F.sizeof(targetPosition));
        aData.appendBytes(effectIteration, F.sizeof(effectIteration));
    }

    @Override
    public void postLoadFromData(NSData aData, IntRef anIndex) {
        // The ring is stored as its index in the level's explosion list, so it can only be
        // resolved after all explosions are loaded.
        targetRing = levelInst.explosions.objectAtIndexFromData(aData, anIndex);
    }

    @Override
    public void postSaveToData(NSMutableData aData) {
        levelInst.explosions.indexOfObject(targetRing, aData);
    }

}
