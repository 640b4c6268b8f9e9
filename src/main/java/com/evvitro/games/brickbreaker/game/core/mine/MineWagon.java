/*
 * Models one wagon of a mine train as a kinematic Box2D body built from the wagon's shape, drawn
 * at the physics position times 200. It moves only after the train calls beginMoving. It uses
 * destroying as a three-state flag: 0 intact, 1 counting down to a break, 2 finished. Damage from
 * a massive ball, or the train's cascade, sets state 1. When the countdown ends on screen the
 * wagon drops relics and collectables, emits particles, updates counters and plays a sound.
 * iterateByDelta returns true once state 2 is reached, which also happens when the wagon simply
 * rolls off screen.
 */
package com.evvitro.games.brickbreaker.game.core.mine;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Contact;
import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.CollidingObject;
import com.evvitro.games.brickbreaker.game.core.DamagableObject;
import com.evvitro.games.brickbreaker.game.core.Damage;
import com.evvitro.games.brickbreaker.game.core.LevelInst;
import com.evvitro.games.brickbreaker.game.core.ball.Ball;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.box2dex.Box2DEx;
import com.evvitro.games.lib.box2dex.Box2DStreamer;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.scene.SceneObject;
import com.evvitro.games.lib.scene.SceneObjectTemplate;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public class MineWagon extends SceneObject implements DamagableObject {

    public Body body;
    /**
     * +1 or -1, taken from the body's side of zero when moving starts; it also sets the particle
     * angle and where the lights are drawn.
     */
    public int direction;
    /**
     * Set only for the train's first wagon.
     */
    public boolean hasLights;
    public MineTrain train;
    /**
     * Sign of the damage impulse's y, giving the vertical sign of dropped items.
     */
    public int destroyDirection;
    /**
     * Seconds left before a pending break.
     */
    public float destroyIteration;
    public int destroying;

    public MineWagon initAt(FloatPoint p, SceneObjectTemplate template, MineTrain t, boolean hasLights) {
        super.initWithTemplate(template, t.levelInst());
        train = t;
        this.hasLights = hasLights;
        // The position must be set before postLoad, which places the body from it.
        setOriginalPosition(p);
        postLoad();
        return this;
    }

    @Override
    public MineWagon initFromData(final NSData data, final IntRef offset, LevelInst levelInst) {
        // The template index is read from the stream before the base fields.
        super.initFromData(data, offset, levelInst.scenes.objectTemplatesByIndex.objectAtIndexFromData(data, offset), levelInst);
        return this;
    }

    @Override
    public void postLoad() {
        super.postLoad();
        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyDef.BodyType.KinematicBody;
        // scene units to physics units
        bodyDef.position.set(position.x * 0.005f, position.y * 0.005f);
        body = Box2DEx.createBody(levelInst().world, bodyDef, this, "INIT");
        // Fixtures come from the current frame's shape at the same 0.005 scale; loadFromData
        // repeats this call when it has to create the body.
        frameGroupInst.currentFrame.shape.addFixturesForObject(this, Util.FloatPointZeroPool(), 0.005f, body, 1.0f, 0.0f, 1.0f, (short) 2, (short) 124, false);
    }

    @Override
    public void destroy() {
        // worldPosition, iterateByDelta and drawWithMatrix all dereference body, so none of them
        // may run after this.
        levelInst().world.destroyBody(body);
        body = null;
    }

    public LevelInst levelInst() {
        return (LevelInst) scene;
    }

    @Override
    public Vector2 worldPosition(Vector2 v) {
        // Returns physics units, not scene units; MineTrain multiplies by 200.
        return v.set(body.getPosition());
    }

    @Override
    public Enums.SaveType saveType() {
        return Enums.SaveType.stDynamic;
    }

    @Override
    public boolean isReactive() {
        return false;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void postIterate() {
    }

    @Override
    public Body body() {
        return body;
    }

    public void beginMoving() {
        direction = (body.getPosition().x < 0.0f) ? 1 : -1;
        // Speed 320 becomes 1.6 physics units per second.
        body.setLinearVelocity(new Vector2(direction * train.wagonSpeed * 0.005f, 0.0f));
    }

    @Override
    public boolean collision(CollidingObject colliding, Contact contact) {
        if (colliding instanceof Ball) {
            Ball ball = (Ball) colliding;
            if (ball.destructionEffect == Enums.BallDestructionEffectType.deMassive) {
                // A massive ball deals 1000 points with an impulse pointing from the ball to the
                // wagon; this contact returns false, while every other collider returns true.
                applyDamage(Damage.newWithPoints(1000, ball.damageSource(), ball.damageType(), ball.damageChainIndex(), null, P.V2.next(body.getPosition()).sub(ball.body.getPosition())), ball, null);
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean applyDamage(Damage d, Object sender, Object info) {
        Damage.release(d);
        // Damage on a wagon that is already breaking or broken changes nothing but still returns
        // true.
        if (destroying != 0) return true;
        destroyDirection = Util.signf(d.impulse.y);
        // Zero delay makes the break happen on the next iterate; the train then schedules the
        // wagons behind.
        destroyIteration = 0.0f;
        destroying = 1;
        train.damageWithImpulse(d.impulse, this);
        return true;
    }

    /**
     * Schedules a break after delay seconds for the train's cascade; a wagon already in state 1 or
     * 2 keeps its own timing.
     */
    public void destroyWithImpulse(final Vector2 impulse, float delay) {
        if (destroying != 0) return;
        destroyDirection = Util.signf(impulse.y);
        destroyIteration = (destroying != 0) ? M.MIN(destroyIteration, delay) : delay;
        destroying = 1;
    }

    @Override
    public boolean iterateByDelta(float delta) {
        final Vector2 p = body.getPosition().cpy().scl(200.0f);
        if (destroying == 1) {
            // Clamped at zero so the equality test below fires.
            destroyIteration = M.MAX(destroyIteration - delta, 0.0f);
            if (destroyIteration == 0.0f) {
                // Only a wagon whose centre lies in [0, 1080] breaks with rewards. Off screen the
                // state drops back to 0 and the wagon rolls on intact.
                if (Util.inRange(p.x, 0.0f, 1080.0f)) {
                    final int edgeMargin = 45;
                    // A relic needs the gift flag and x in [45, 1035].
                    if (levelInst().profile.giftManager.levelMineWagonRelics && Util.inRange(p.x, edgeMargin, 1080.0f - edgeMargin)) {
                        // Horizontal velocity is converted back to scene units; vertical speed is
                        // 375 to 937.5 in the impulse's sign.
                        levelInst().pickableObjectFactories.get("Relic").createRandomPickableObjectsAt(P.FloatPointMake_P_N(p.x, p.y), P.FloatPointMake_P_N(body.getLinearVelocity().x / 0.005f, destroyDirection * (Util.randomFloat() * 0.75f + 0.5f) * 750.0f), this, (String) train.crystalFragmentSuffixGenerator.randomObject(), false);
                    }
                    // Upgrade level 2 plus the tablet gives 8 attempts.
                    final int collectableCount = 5 + levelInst().profile.upgrades.currentLevelOfUpgrade(Enums.UpgradeType.utGeneralCollectableDropChance) + ((levelInst().profile.upgrades.isTabletAcquired(Enums.TabletType.ttIncreasedWagonCollectables)) ? 1 : 0);
                    for (int i = 0; i < collectableCount; i++) {
                        final FloatPoint spread = new FloatPoint(Util.randomSignedFloat(), Util.randomFloat() * 0.75f + 0.5f);
                        final int spreadMargin = 45;
                        // Each item is shifted up to 50 units either side and skipped if that
                        // lands within 45 of an edge, so fewer than collectableCount may appear.
                        if (Util.inRange(p.x + spread.x * 50.0f, spreadMargin, 1080.0f - spreadMargin)) {
                            levelInst().pickableObjectFactories.get("Wagon").createRandomPickableObjectsAt(P.FloatPointMake_P_N(p.x + spread.x * 50.0f, p.y), P.FloatPointMake_P_N(body.getLinearVelocity().x / 0.005f + spread.x * 375.0f, destroyDirection * spread.y * 750.0f), this, (String) train.crystalFragmentSuffixGenerator.randomObject(), false);
                        }
                    }
                    // Angle 0 for a wagon heading right, π for one heading left.
                    levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.emitters.get(0), 0, P.FloatPointMake_P_N(p.x, p.y), true, true).setAngle((direction > 0) ? 0 : 3.1415927f);
                    levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.emitters.get(1), 0, P.FloatPointMake_P_N(p.x, p.y), true, true).setAngle((direction > 0) ? 0 : 3.1415927f);
                    ((MineLevelInst) levelInst()).wagonsDestroyed++;
                    levelInst().profile.missionManager.mineWagonDestroyed();
                    levelInst().profile.mineWagonDestroyed();
                    levelInst().playSound("MineWagon-Destroy");
                    // State 2 is set before notifying the train so its sound cut-off recount
                    // excludes this wagon.
                    destroying = 2;
                    train.wagonDestroyed();
                } else {
                    destroying = 0;
                }
            }
        }
        // A wagon more than 150 units past the far edge is retired without rewards and counted off
        // the train the same way.
        if (destroying < 2 && ((direction == -1 && p.x <= -150.0f) || (direction == 1 && p.x >= 1080.0f + 150.0f))) {
            destroying = 2;
            train.wagonDestroyed();
        }

        if(destroying == 2) {
            return true;
        }
        return false;
    }

    @Override
    public void drawWithMatrix(GLKMatrix4 m) {
        // Scene-unit position, reused for both the wagon and its lights.
        final Vector2 p = body.getPosition().cpy().scl(200.0f);
        levelInst().glUtil.bind2DMatrix(
                GLUtil.GLKMatrix4Translate2(tmpBindM4, m, P.FloatPointMake_P_N(p.x, p.y))
        );
        frameGroupInst.currentFrame.draw();
        // Only the lead wagon, and only while intact, draws lights.
        if (hasLights && destroying == 0) {
            // Beyond half a wagon past either edge, the lights are pushed further out; heading
            // right at x = -615, the interval argument is (615 - 75) / 1080 = 0.5.
            float factor = (p.x < -75.0f || p.x > 1155.0f) ? 0.5f * 1080.0f * Util.tangentSFSInterval(((direction == -1) ? p.x - 1080.0f - 75.0f : -p.x - 75.0f) / 1080.0f) : 0.0f;
            levelInst().glUtil.bind2DMatrix(
                GLUtil.GLKMatrix4Scale2Self(
                    GLUtil.GLKMatrix4Translate2(tmpBindM4, m, P.FloatPointMake_P_N(p.x + direction * (67 + factor), p.y)),
                    direction * 2.0f
                )
            );
            // Drawn additively, 67 + factor units ahead, with the scale's sign mirroring the
            // sprite for a left-moving wagon.
            objectTemplate.frameGroupBundle.frameGroups.get(0).frames.get(1).drawUsingAdd();
        }
    }

    @Override
    public void drawEffectWithMatrix(GLKMatrix4 m) {
    }

    @Override
    public void drawOverlayWithMatrix(GLKMatrix4 m) {
    }

    @Override
    public int groundLayer() {
        return 0;
    }

    @Override
    public void loadFromData(final NSData data, final IntRef offset) {
        // The train comes back as an index into levelInst().virtualGameObjects, matching
        // saveToData.
        train = (MineTrain) levelInst().virtualGameObjects.objectAtIndexFromData(data, offset);
        hasLights = data.getBytes(hasLights, offset, F.sizeof(hasLights));
        // An existing body has its state restored in place; otherwise the body is rebuilt from the
        // saved definition with the same fixtures as postLoad.
        if (body != null)
            Box2DStreamer.loadBody(body, data, offset, true, false);
        else {
            BodyDef bodyDef = new BodyDef();
            bodyDef.type = BodyDef.BodyType.KinematicBody;
            Box2DStreamer.loadBodyDef(bodyDef, data, offset, true, false);
            body = Box2DEx.createBody(levelInst().world, bodyDef, this, "LOAD");
            frameGroupInst.currentFrame.shape.addFixturesForObject(this, Util.FloatPointZeroPool(), 0.005f, body, 1.0f, 0.0f, 1.0f, (short) 2, (short) 124, false);
        }
        direction = data.getBytes(direction, offset, F.sizeof(direction));
        destroying = data.getBytes(destroying, offset, F.sizeof(destroying));
        destroyDirection = data.getBytes(destroyDirection, offset, F.sizeof(destroyDirection));
        destroyIteration = data.getBytes(destroyIteration, offset, F.sizeof(destroyIteration));
    }

    @Override
    public void saveToData(NSMutableData data) {
        // Write order here must match the reads in loadFromData field for field.
        levelInst().virtualGameObjects.indexOfObjectToData(train, data);
        final boolean hasLights_t = hasLights;
        data.appendBytes(hasLights_t, F.sizeof(hasLights_t));
        Box2DStreamer.saveBody(body, data, true, false);
        data.appendBytes(direction, F.sizeof(direction));
        final int destroying_t = destroying;
        data.appendBytes(destroying_t, F.sizeof(destroying_t));
        final int destroyDirection_t = destroyDirection;
        data.appendBytes(destroyDirection_t, F.sizeof(destroyDirection_t));
        final float destroyIteration_t = destroyIteration;
        data.appendBytes(destroyIteration_t, F.sizeof(destroyIteration_t));
    }

    @Override
    public void postLoadFromData(final NSData data, final IntRef offset) {
    }

    @Override
    public void postSaveToData(NSMutableData data) {
    }
}
