/*
 * A fire projectile launched from the paddle: a gravity-free Box2D circle with a particle trail
 * and four spinning sprite layers. Its life runs on effectTime. While the value is not negative it
 * counts up, and iterateByDelta reports true after 2.0. A hit on a wall, brick link or damagable
 * object sets it to -0.001. The next iterateByDelta then strips the fixtures, stops the body,
 * spawns an explosion and plays sounds, and counts down until -0.2. Saving and loading share one
 * byte order: scale, body, effectTime.
 */
package com.evvitro.games.brickbreaker.game.core.projectile;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.WorldManifold;
import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.DamagableObject;
import com.evvitro.games.brickbreaker.game.core.DamagingObject;
import com.evvitro.games.brickbreaker.game.core.LevelInst;
import com.evvitro.games.brickbreaker.game.core.Paddles.ChargablePaddle;
import com.evvitro.games.brickbreaker.game.core.brick.BrickLink;
import com.evvitro.games.brickbreaker.game.core.effects.ExplosionEffect;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.box2dex.Box2DEx;
import com.evvitro.games.lib.box2dex.Box2DStreamer;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.particles.PositionedObject;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

import java.util.ArrayList;

public class PaddleFireBall implements PositionedObject, DamagingObject, ProjectileObject {
    public LevelInst levelInst;
    public Body body;
    public Frame frame1;
    public Frame frame2;
    /**
     * Stored scale; it sizes the fixture, the emitter area and intensity, and the drawn sprites.
     */
    public float scale;
    public float effectTime;
    /**
     * Particle trail whose source object is this ball; destroy removes it from the particle
     * system.
     */
    public EmitterInst emitterInst;

    static ArrayList<Fixture> deadFixtures = new ArrayList<Fixture>();

    /**
     * Builds the ball at screen position pos with screen velocity vel. Both are converted to world
     * units for the body, while the emitter gets 0.875 of the screen velocity, e.g. vel (400, 0)
     * gives an emitter velocity of (350, 0).
     */
    public PaddleFireBall initAt(FloatPoint pos, FloatPoint vel, float scale, LevelInst levelInst) {
        this.levelInst = levelInst;
        // Both frames come from frame group 6 of the paddle bundle; they are the two layers
        // drawEffectWithMatrix spins.
        frame1 = levelInst.paddle.frameGroupBundle.frameGroups.get(6).frames.get(0);
        frame2 = levelInst.paddle.frameGroupBundle.frameGroups.get(6).frames.get(1);

        this.scale = M.sqrtf(scale);

        emitterInst = levelInst.particleSystem.addEmitterInstWithEmitter(levelInst.paddle.emitterBundle.emitters.get(19), 0, Util.FloatPointZeroNew(), false, true);
        emitterInst.sourceObject = this;
        emitterInst.velocity.set(vel.x * 0.875f, vel.y * 0.875f);
        emitterInst.emissionAreaScale.set(this.scale, this.scale);
        emitterInst.setEmissionIntensity(this.scale);

        // 0.005 converts screen units to physics world units
        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyDef.BodyType.DynamicBody;
        bodyDef.position.set(pos.x * 0.005f, pos.y * 0.005f);
        // Zero gravity scale keeps the ball on its launch line.
        bodyDef.gravityScale = 0.0f;
        bodyDef.linearVelocity.set(vel.x * 0.005f, vel.y * 0.005f);
        body = Box2DEx.createBody(this.levelInst.world, bodyDef, this, "INIT");

        CircleShape circleShape = new CircleShape();
        FixtureDef fixtureDef = new FixtureDef();
        // Radius is 30 screen units times the stored scale; with stored scale 2 that is 2 * 30 *
        // 0.005 = 0.3 world units.
        circleShape.setRadius(this.scale * 30.0f * 0.005f);
        fixtureDef.shape = circleShape;
        fixtureDef.density = 1.0f;
        fixtureDef.restitution = 0.0f;
        fixtureDef.friction = 0.0f;
        // Category 32 with mask 3 lets it touch fixtures in categories 1 and 2, provided their
        // masks include 32.
        fixtureDef.filter.categoryBits = 32;
        fixtureDef.filter.maskBits = 3;
        Box2DEx.createFixture(body, fixtureDef, this, "INIT");

        return this;
    }

    @Override
    public PaddleFireBall initFromData(NSData nsData, IntRef pos, LevelInst lvl) {
        this.levelInst = lvl;
        frame1 = levelInst.paddle.frameGroupBundle.frameGroups.get(6).frames.get(0);
        frame2 = levelInst.paddle.frameGroupBundle.frameGroups.get(6).frames.get(1);

        emitterInst = levelInst.particleSystem.addEmitterInstWithEmitter(levelInst.paddle.emitterBundle.emitters.get(19), 0, Util.FloatPointZeroNew(), false, true);
        emitterInst.sourceObject = this;

        loadFromData(nsData, pos);
        return this;
    }

    @Override
    public void destroy() {
        levelInst.particleSystem.removeEmitterInst(emitterInst);
        Box2DEx.destroyBody(levelInst.world, body);
    }

    @Override
    public Enums.SaveType saveType() {
        return Enums.SaveType.stDynamic;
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
        return effectTime >= 0;
    }

    @Override
    public Enums.DamageSource damageSource() {
        return Enums.DamageSource.dsPaddle;
    }

    @Override
    public Enums.DamageType damageType() {
        return Enums.DamageType.dtFire;
    }

    @Override
    public int damageChainIndex() {
        return 0;
    }

    @Override
    public Body body() {
        return body;
    }

    @Override
    public boolean collision(DamagableObject other, Contact contact) {
        return effectTime >= 0;
    }

    @Override
    public void applyWallCollision(Body wall, WorldManifold man) {
        effectTime = -0.001f;
    }

    @Override
    public int applyDamagableCollision(DamagableObject other, WorldManifold man) {
        if (effectTime >= 0) {
            effectTime = -0.001f;
        }
        return 0;
    }

    @Override
    public void applyBrickLinkCollision(BrickLink link, WorldManifold man) {
        effectTime = -0.001f;
    }

    @Override
    public void remove() {
        effectTime = M.MIN(effectTime, -0.001f);
    }

    @Override
    public void postIterate() {

    }

    @Override
    public boolean iterateByDelta(float delta) {
        if (effectTime >= 0) {
            effectTime += delta;
            if (effectTime >= 2.0f) {
                return true;
            }
        } else {
            // -0.001 marks the first step after the ball was hit
            if (effectTime == -0.001f) {
                // Dropping the fixtures and the velocity leaves the body in place, so position()
                // still answers during the fade.
                Box2DEx.destroyAllFixtures(body);
                body.setLinearVelocity(Vector2.Zero);

                ((ChargablePaddle) levelInst.paddle).endFireSound();
                levelInst.createdGameObjects.addObject(new ExplosionEffect().initAtforPaddle(this.position(P.FP.next()), null, this.scale, levelInst.paddle));

                levelInst.playSound("Paddle-FireBall-Destroy");
            }
            // This subtraction follows the marker check, so effectTime leaves -0.001 at once and
            // the teardown runs a single time.
            effectTime -= delta;
            if (effectTime <= -0.2f) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Vector2 worldPosition(Vector2 vector) {
        return vector.set(body.getPosition());
    }

    @Override
    public FloatPoint position(FloatPoint result) {
        Vector2 pos = body.getPosition();
        // Divides by 0.005 to return screen units, e.g. world (1.0, 2.0) becomes (200, 400).
        return result.set(pos.x / 0.005f, pos.y / 0.005f);
    }

    /**
     * Static, so every instance reuses the same two scratch matrices and each draw overwrites
     * them.
     */
    private static GLKMatrix4 bindM = new GLKMatrix4();
    private static GLKMatrix4 opM = new GLKMatrix4();

    @Override
    public void drawWithMatrix(GLKMatrix4 matrix) {
    }

    @Override
    public void drawOverlayWithMatrix(GLKMatrix4 matrix) {

    }

    @Override
    public void drawEffectWithMatrix(GLKMatrix4 matrix) {
        // Translates to the ball and scales by the stored scale. It then draws each frame twice,
        // each spun by effectTime at its own rate of 2π, -1.5π, π or -0.5π radians per unit. At
        // effectTime 1 the first layer has made one full turn and the second three quarters of a
        // turn backwards.
        matrix = GLUtil.GLKMatrix4Scale2Self(GLUtil.GLKMatrix4Translate2(opM, matrix, position(P.FP.next())), this.scale);
        levelInst.glUtil.bind2DMatrix(GLKit.GLKMatrix4RotateZ(bindM, matrix, effectTime * 3.1415927f * 2.0f));
        frame1.draw();
        levelInst.glUtil.bind2DMatrix(GLKit.GLKMatrix4RotateZ(bindM, matrix, -effectTime * 3.1415927f * 1.5f));
        frame1.draw();
        levelInst.glUtil.bind2DMatrix(GLKit.GLKMatrix4RotateZ(bindM, matrix, effectTime * 3.1415927f));
        frame2.draw();
        levelInst.glUtil.bind2DMatrix(GLKit.GLKMatrix4RotateZ(bindM, matrix, -effectTime * 3.1415927f * 0.5f));
        frame2.draw();
    }

    @Override
    public void loadFromData(NSData nsData, IntRef pos) {
        // Reads scale, body state and effectTime in the order saveToData writes them. An existing
        // body is updated in place; otherwise a fresh body and fixture are built from the loaded
        // definition.
        scale = nsData.getBytes(scale, pos, F.sizeof(scale));
        if (body != null) {
            Box2DStreamer.loadBody(body, nsData, pos, true, false);
        } else {
            BodyDef bodyDef = new BodyDef();
            bodyDef.type = BodyDef.BodyType.DynamicBody;
            bodyDef.gravityScale = 0.0f;
            Box2DStreamer.loadBodyDef(bodyDef, nsData, pos, true, false);
            body = Box2DEx.createBody(levelInst.world, bodyDef, this, "LOAD");
            CircleShape circleShape = new CircleShape();
            FixtureDef fixtureDef = new FixtureDef();
            circleShape.setRadius(this.scale * 22.0f * 0.005f);
            fixtureDef.shape = circleShape;
            fixtureDef.density = 1.0f;
            fixtureDef.restitution = 0.0f;
            fixtureDef.friction = 0.0f;
            fixtureDef.filter.categoryBits = 32;
            fixtureDef.filter.maskBits = 3;
            Box2DEx.createFixture(body, fixtureDef, this, "LOAD");
            // Converts the loaded world velocity back to screen units and applies the same 0.875
            // factor as initAt.
            emitterInst.velocity.set(bodyDef.linearVelocity.x / 0.005f * 0.875f, bodyDef.linearVelocity.y / 0.005f * 0.875f);
            emitterInst.emissionAreaScale.set(this.scale, this.scale);
            emitterInst.setEmissionIntensity(this.scale);
        }
        effectTime = nsData.getBytes(effectTime, pos, F.sizeof(effectTime));
    }

    @Override
    public void postLoadFromData(NSData nsData, IntRef pos) {
    }

    @Override
    public void saveToData(NSMutableData nsData) {
        // Field order here must match loadFromData.
        nsData.appendBytes(scale, F.sizeof(scale));
        Box2DStreamer.saveBody(body, nsData, true, false);
        nsData.appendBytes(effectTime, F.sizeof(effectTime));
    }

    @Override
    public void postSaveToData(NSMutableData nsData) {
    }
}
