/*
 * Flies a paddle-fired energy shot as a Box2D dynamic circle body, and runs its hit effect and
 * save/load state. Positions and velocities are converted from screen units to world units by
 * multiplying by 0.005, and position() divides to convert back. The effectTime field is the whole
 * state machine: it counts up from 0 while in flight and counts down from -0.001 after a hit.
 * Collision callbacks and remove() only set the hit marker. iterateByDelta does the actual
 * teardown on the next frame and returns true once either the flight time or the destroy animation
 * has run out. saveToData and loadFromData stream the body followed by effectTime, in that order.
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
import com.evvitro.games.brickbreaker.game.core.brick.BrickLink;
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
import com.evvitro.games.lib.particles.EmitterBundle;
import com.evvitro.games.lib.particles.PositionedObject;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

import java.util.ArrayList;

public class PaddleOverloadProjectile implements PositionedObject, DamagingObject, ProjectileObject {
    static ArrayList<Fixture> deadFixtures = new ArrayList<>();

    public LevelInst levelInst;
    public Body body;
    public Frame frame;
    public EmitterBundle emitterBundle;
    /**
     * Seconds of flight when non-negative, ending the projectile at 3.0. A negative value means
     * the projectile has hit something: it is set to -0.001 on the hit and then decreases to
     * -0.125 over the destroy animation.
     */
    public float effectTime;

    public PaddleOverloadProjectile initAt(FloatPoint _pos, FloatPoint _vel, LevelInst _levelInst) {
        levelInst = _levelInst;
        // Shares a frame from the paddle's frame groups rather than owning a texture.
        frame = levelInst.paddle.frameGroupBundle.frameGroups.get(6).frames.get(0);
        emitterBundle = levelInst.gameTexture.emitterBundles.get(4);

        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyDef.BodyType.DynamicBody;
        // Converts from screen units to world units, e.g. a screen position (200, 400) becomes
        // (1.0, 2.0) in the world.
        bodyDef.position.set(_pos.x * 0.005f, _pos.y * 0.005f);
        // Random starting angle of up to a full turn, so that shots do not all look aligned.
        bodyDef.angle = Util.randomFloat() * 6.2831855f;
        // Gravity scale 0 keeps the shot on a straight line until it bounces.
        bodyDef.gravityScale = 0.0f;
        bodyDef.linearVelocity.set(new Vector2(_vel.x * 0.005f, _vel.y * 0.005f));
        body = Box2DEx.createBody(levelInst.world, bodyDef, this, "INIT");

        FixtureDef fixtureDef = new FixtureDef();
        CircleShape circleShape = new CircleShape();
        // A radius of 0.11 world units is 22 screen units.
        circleShape.setRadius(0.11f);
        fixtureDef.shape = circleShape;
        fixtureDef.density = 1;
        // Restitution 1 and friction 0 make bounces keep all their speed.
        fixtureDef.restitution = 1;
        fixtureDef.friction = 0;
        fixtureDef.filter.categoryBits = 32;
        // The mask only lets this fixture touch fixtures whose category has bit 1 or bit 2 set.
        fixtureDef.filter.maskBits = 3;
        Box2DEx.createFixture(body, fixtureDef, this, "INIT");

        effectTime = 0;

        return this;
    }

    @Override
    public PaddleOverloadProjectile initFromData(NSData _data, IntRef _ptr, LevelInst _levelInst) {
        levelInst = _levelInst;
        frame = _levelInst.paddle.frameGroupBundle.frameGroups.get(6).frames.get(0);
        emitterBundle = levelInst.gameTexture.emitterBundles.get(4);

        // The body is still null here, so loadFromData builds a new body from the stream instead
        // of updating an existing one.
        loadFromData(_data, _ptr);
        return this;
    }

    @Override
    public void destroy() {
        Box2DEx.destroyBody(levelInst.world, body);
        // Cleared so the destroyed body is not used again. Methods that read body, such as
        // position(), need it to be non-null.
        body = null;
    }

    static private GLKMatrix4 bindM = new GLKMatrix4();

    //GameObject
    @Override
    public Enums.SaveType saveType() {
        return Enums.SaveType.stDynamic;
    }
    @Override
    public boolean iterateByDelta(float _delta) {
        if (effectTime >= 0) {
            effectTime += _delta;
            // The projectile expires after 3 seconds without a hit.
            if (effectTime >= 3.0f) return true;
        } else {
            // first frame after a hit: drop the fixtures, stop and show the destroy effect
            if (effectTime == -0.001f) {
                Box2DEx.destroyAllFixtures(body);
                body.setLinearVelocity(Vector2.Zero);

                levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(1), 0, position(P.FP.next()), true, true);

                levelInst.playSound("BallOverloadProjectile-Destroy");
            }
            // With frames of 1/60 s, the value goes from -0.001 past -0.125 after 8 frames, which
            // is about 0.13 s.
            effectTime -= _delta;
            if (effectTime <= -0.125f) return true;
        }
        return false;
    }
    @Override
    public void postIterate() {}
    @Override
    public void drawWithMatrix(GLKMatrix4 _parentMatrix) {}
    @Override
    public void drawOverlayWithMatrix(GLKMatrix4 _parentMatrix) {}
    @Override
    public void drawEffectWithMatrix(GLKMatrix4 _parentMatrix) {
        // The spin adds effectTime*12π radians, which is 6 turns per second of flight. The scale
        // works out to 1 - effectTime/-0.125. In flight this is at least 1 and is clamped to 1.
        // While being destroyed it shrinks, e.g. effectTime -0.0625 gives 0.5 and -0.125 gives 0.
        levelInst.glUtil.bind2DMatrix(
                GLUtil.GLKMatrix4Scale2Self(
                        GLKit.GLKMatrix4RotateZSelf(GLUtil.GLKMatrix4Translate2(P.M4_bind1, _parentMatrix, position(P.FP.next())), body.getAngle() + effectTime * 3.1415927f * 12.0f),
                        M.MIN(1.0f - effectTime / -0.125f, 1.0f)
                )
        );
        frame.draw();
    }

    @Override
    public boolean isReactive() {
        return effectTime >= 0;
    }

    @Override
    public void loadFromData(NSData _data, IntRef _ptr) {
        if (body != null) {
            Box2DStreamer.loadBody(body, _data, _ptr, true, false);
        } else {
            BodyDef bodyDef = new BodyDef();
            bodyDef.type = BodyDef.BodyType.DynamicBody;
            bodyDef.gravityScale = 0.0f;
            Box2DStreamer.loadBodyDef(bodyDef, _data, _ptr, true, false);

            body = Box2DEx.createBody(levelInst.world, bodyDef, this, "LOAD");

            // This tests effectTime as it stands before the streamed value is read further down.
            if (effectTime >= 0) {
                FixtureDef fixtureDef = new FixtureDef();
                CircleShape circleShape = new CircleShape();
                circleShape.setRadius(0.11f);
                fixtureDef.shape = circleShape;
                fixtureDef.density = 1;
                fixtureDef.restitution = 1;
                fixtureDef.friction = 0;
                fixtureDef.filter.categoryBits = 32;
                fixtureDef.filter.maskBits = 3;
                Box2DEx.createFixture(body, fixtureDef, this, "LOAD");
            }
        }
        // effectTime is read after the body, which matches the write order in saveToData.
        effectTime = _data.getBytes(effectTime, _ptr, F.sizeof(effectTime));
    }

    @Override
    public void postLoadFromData(NSData _data, IntRef _ptr) {
    }

    @Override
    public void saveToData(NSMutableData _data) {
        // The body goes first and effectTime second. loadFromData reads them back in this same
        // order.
        Box2DStreamer.saveBody(body, _data, true, false);
        _data.appendBytes(effectTime, F.sizeof(effectTime));
    }

    @Override
    public void postSaveToData(NSMutableData _data) {}
    //PositionedObject, DamagingObject
    @Override
    public FloatPoint position(FloatPoint _dest) {
        Vector2 pos = body.getPosition();
        _dest.set(pos.x / 0.005f, pos.y / 0.005f);
        return _dest;
    }
    @Override
    public int groundLayer() { return 0; }
    @Override
    public int damageChainIndex() { return 0; }
    @Override
    public Enums.DamageSource damageSource() { return Enums.DamageSource.dsPaddle; }
    @Override
    public Enums.DamageType damageType() { return Enums.DamageType.dtOverloadEnergy; }
    @Override
    public Vector2 worldPosition(Vector2 _dest) {
        return _dest.set(body.getPosition());
    }
    @Override
    public Body body() {
        return body;
    }
    @Override
    public boolean isActive() {
        return true;
    }

    //Box2D handling callbacks
    @Override
    public boolean collision(DamagableObject _damagableObject, Contact _contact) {
        // Contacts count only while the projectile is in flight.
        return effectTime >= 0;
    }
    @Override
    public void applyWallCollision(Body _wall, WorldManifold _worldManifold) {
        // For walls other than sideBody, a negative effectTime is raised to 0 and a non-negative
        // one is left unchanged. Hits on sideBody do not change it.
        if (_wall != levelInst.sideBody) effectTime = M.MAX(effectTime, 0.0f);
    }
    @Override
    public int applyDamagableCollision(DamagableObject _damagableObject, WorldManifold _worldManifold) {
        if (effectTime >= 0) {
            // The first damaging hit sets the marker and returns 1. Any later hit during the
            // destroy phase returns 0.
            effectTime = -0.001f;
            return 1;
        }
        return 0;
    }
    @Override
    public void applyBrickLinkCollision(BrickLink _brickLink, WorldManifold _worldManifold) {
        // This sets the marker unconditionally, even during the destroy phase. That restarts the
        // countdown and runs the teardown in iterateByDelta again.
        effectTime = -0.001f;
    }

    @Override
    public void remove() {
        // In flight, this moves straight to the hit marker. If the projectile is already being
        // destroyed, the later, more negative value is kept.
        effectTime = M.MIN(effectTime, -0.001f);
    }

}
