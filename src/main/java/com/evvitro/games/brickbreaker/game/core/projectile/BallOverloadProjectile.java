/*
 * Short-lived physics projectile whose effectTime field drives its whole life. From 0 upward it is
 * reactive, drifts under a small downward force and ends at 2.0. After a hit it jumps to the
 * -0.001 marker and counts down to -0.125 while fading out. The collision handlers only write
 * effectTime, and iterateByDelta turns the marker into the burst: fixtures removed, body stopped,
 * particle emitter and sound. Positions convert between game units and Box2D units with the factor
 * 0.005, and saveToData and loadFromData stream the body followed by effectTime in the same order.
 */
package com.evvitro.games.brickbreaker.game.core.projectile;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Contact;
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
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public class BallOverloadProjectile implements DamagingObject, ProjectileObject {

    //Core Vars
    public LevelInst levelInst;
    /**
     * Set to null by destroy(), so position(), worldPosition() and drawing must not run after it.
     */
    public Body body;

    //Core States
    public float effectTime;

    //Misc
    public Frame frame;
    /**
     * Emitter bundle 4 of the game texture; its emitter 1 is spawned at the moment of a hit.
     */
    public EmitterBundle emitterBundle;

    //Init
    public BallOverloadProjectile initAt(FloatPoint tLocation, FloatPoint tVelocity, LevelInst tLevelInst) {
        // initAt builds a fresh projectile at a game-unit location and velocity; initFromData
        // below takes the saved path instead.
        levelInst = tLevelInst;

        //Misc
        frame = levelInst.gameTexture.frameGroups.get(0).frames.get(0);
        emitterBundle = levelInst.gameTexture.emitterBundles.get(4);

        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyDef.BodyType.DynamicBody;
        // Game units are scaled by 0.005 for Box2D, so a location of (400, 600) becomes (2.0,
        // 3.0).
        bodyDef.position.set(tLocation.x * 0.005f,tLocation.y * 0.005f);
        // Random start angle is randomFloat() times 2π; it feeds the drawn rotation, since a
        // circle shape has no orientation in the physics.
        bodyDef.angle = Util.randomFloat() * 6.2831855f;
        // gravityScale 0 keeps world gravity off, so the only downward pull is the force applied
        // in iterateByDelta.
        bodyDef.gravityScale = 0;
        bodyDef.linearVelocity.set(tVelocity.x * 0.005f, tVelocity.y * 0.005f);
        body = Box2DEx.createBody(levelInst.world, bodyDef, this, "INIT");

        CircleShape shape = new CircleShape();
        FixtureDef fixtureDef= new FixtureDef();
        // Radius 0.11 in Box2D units, which is 22 game units at the 0.005 scale.
        shape.setRadius(0.11f);
        fixtureDef.shape = shape;
        fixtureDef.density = 1;
        fixtureDef.restitution = 0;
        fixtureDef.friction = 0;
        // Box2D filtering: the fixture is in category bit 32 and, with mask 3, can collide only
        // with fixtures whose category has bit 1 or 2.
        fixtureDef.filter.categoryBits = 32;
        fixtureDef.filter.maskBits = 3;
        Box2DEx.createFixture(body, fixtureDef, this, "INIT");

        // Starting at 0 puts the projectile in its active phase, where isReactive and collision
        // return true.
        effectTime = 0f;
        return this;
    }


    @Override
    public BallOverloadProjectile initFromData(NSData buffer, IntRef offset, LevelInst tLevelInst) {
        // levelInst must be set before loadFromData, which may create the body in levelInst.world.
        levelInst = tLevelInst;

        //Misc
        frame = levelInst.gameTexture.frameGroups.get(0).frames.get(0);
        emitterBundle = levelInst.gameTexture.emitterBundles.get(4);

        loadFromData(buffer, offset);

        return this;
    }

    //////////
    // SETUP

    @Override
    public void remove() {
        // -0.001 is the hit marker that iterateByDelta compares for exactly to run the burst.
        effectTime = M.MIN(effectTime, -0.001f);
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void destroy() {
        Box2DEx.destroyBody(levelInst.world, body);
        body = null;
    }

    @Override
    public boolean isReactive() {
        // Reactive only in the active phase; any negative value means hit or fading.
        return (effectTime >= 0);
    }

    @Override
    public Enums.DamageSource damageSource() {
        return Enums.DamageSource.dsBallEffect;
    }

    @Override
    public Enums.DamageType damageType() {
        return Enums.DamageType.dtOverloadEnergy;
    }

    @Override
    public Vector2 worldPosition(Vector2 dest) {
        return dest.set(body.getPosition());
    }

    public FloatPoint position(FloatPoint dst) {
        Vector2 posa = body.getPosition();
        // Box2D units back to game units: a body at (2.0, 3.0) gives (400, 600).
        dst.set(posa.x / 0.005f, posa.y / 0.005f);
        return dst;
    }

    @Override
    public Enums.SaveType saveType() {
        return Enums.SaveType.stDynamic;
    }

    /////////////
    // PHYSICS

    @Override
    public Body body() {
        return body;
    }

    @Override
    public boolean collision(DamagableObject object, Contact contact) {
        // Contacts are accepted only while effectTime >= 0, so nothing collides during the fade.
        return effectTime >= 0;
    }

    @Override
    public void applyWallCollision(Body ballBody, WorldManifold gworldManifold) {
        // Wall hits write the marker whatever the current phase.
        effectTime = -0.001f;
    }

    @Override
    public int applyDamagableCollision(DamagableObject object, WorldManifold gworldManifold) {
        // Only the first damagable contact while active returns 1; a second one before the next
        // step sees the negative marker and returns 0.
        if (effectTime >= 0) {
            effectTime = -0.001f;
            return 1;
        }
        return 0;
    }

    @Override
    public void applyBrickLinkCollision(BrickLink link, WorldManifold gworldManifold) {
        // Brick links end the active phase the same way walls do.
        effectTime = -0.001f;
    }

    @Override
    public int damageChainIndex() {
        return 0;
    }

    @Override
    public int groundLayer() {
        return 0;
    }

    @Override
    public void postIterate() {
    }

    @Override
    public boolean iterateByDelta(float delta) {
        if (effectTime >= 0) {
            // Each active step pushes the body with a constant downward force of about 0.3 at its
            // centre and wakes it.
            body.applyForce(P.V2.next(0.0f, -0.29999998f), body.getPosition(), true);

            effectTime = effectTime + delta;
            // The active phase ends after 2.0 of accumulated time, about 125 steps at delta 0.016.
            if (effectTime >= 2.0f) {
                return true;
            }
        }
        else {
            // The exact marker value means the projectile has just been hit
            if (effectTime == -0.001f) {
                // Removing the fixtures stops further contacts, and zeroing the velocity holds the
                // burst where the hit happened.
                Box2DEx.destroyAllFixtures(body);
                body.setLinearVelocity(Vector2.Zero);
                levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(1), 0, position(P.FP.next()), true, true);

                levelInst.playSound("BallOverloadProjectile-Destroy");
            }

            // Subtracting moves effectTime off the marker, so the next step no longer matches it
            // and the burst is not repeated.
            effectTime = effectTime - delta;
            // The fade lasts 0.125: from -0.001 with delta 0.016 the value reaches -0.129 on the
            // eighth step and true is returned.
            if (effectTime <= -0.125f) {
                return true;
            }
        }

        return false;
    }

    //Persistence
    @Override
    public void loadFromData(NSData buffer, IntRef offset) {
        // An existing body is updated in place; otherwise a new body is created from the streamed
        // definition.
        if (body != null) {
            Box2DStreamer.loadBody(body, buffer, offset, true, false);
        }
        else {
            BodyDef bodyDef = new BodyDef();
            bodyDef.type = BodyDef.BodyType.DynamicBody;
            bodyDef.gravityScale = 0;
            Box2DStreamer.loadBodyDef(bodyDef, buffer, offset, true, false);
            body = Box2DEx.createBody(levelInst.world, bodyDef, this, "LOAD");

            if (effectTime >= 0) {
                //Add the fixture
                CircleShape shape = new CircleShape();
                FixtureDef fixtureDef = new FixtureDef();
                shape.setRadius(0.11f);
                fixtureDef.shape = shape;
                fixtureDef.density = 1;
                fixtureDef.restitution = 0;
                fixtureDef.friction = 0;
                fixtureDef.filter.categoryBits = 32;
                fixtureDef.filter.maskBits = 3;
                Box2DEx.createFixture(body, fixtureDef, this, "LOAD");
            }
        }
        // effectTime is read after the body, matching the order saveToData writes them.
        effectTime = buffer.getBytes(effectTime, offset, F.sizeof(effectTime));
    }

    @Override
    public void postLoadFromData(NSData buffer, IntRef offset) {
    }

    @Override
    public void saveToData(NSMutableData buffer) {
        Box2DStreamer.saveBody(body, buffer, true, false);
        buffer.appendBytes(effectTime, F.sizeof(effectTime));
    }

    @Override
    public void postSaveToData(NSMutableData buffer) {
    }

    @Override
    public void drawWithMatrix(GLKMatrix4 projectionMatrix) {

    }

    /**
     * Static scratch matrix shared by every instance and overwritten on each draw call.
     */
    private static GLKMatrix4 bindM = new GLKMatrix4();

    @Override
    public void drawEffectWithMatrix(GLKMatrix4 projectionMatrix) {
        // Translates to the position and rotates by body angle plus effectTime × 12π (six turns
        // per unit of time). It then scales by M.MIN of 1.0 and 1 - effectTime / -0.125, whose
        // second term is at least 1 while active, 0.5 at -0.0625 and 0 at -0.125, so the sprite
        // shrinks away over the fade.
        levelInst.glUtil.bind2DMatrix(GLUtil.GLKMatrix4Scale2Self(GLKit.GLKMatrix4RotateZSelf(GLUtil.GLKMatrix4Translate2(bindM, projectionMatrix, position(P.FP.next())), body.getAngle() + effectTime * 3.1415927f * 12.0f), M.MIN(1.0f - (effectTime / -0.125f), 1.0f)));

        frame.draw();
    }

    @Override
    public void drawOverlayWithMatrix(GLKMatrix4 projectionMatrix) {
    }
}
