/*
 * Fireball fired by a BreakableBrick: a Box2D circle with a trailing particle emitter, whose
 * effectTime counts upward from 0. It stays reactive below 3.0. Any wall, brick link or damagable
 * hit, or remove(), moves effectTime to the 3.0 threshold, and the iterateByDelta step that
 * carries it past 3.0 runs the burst: fixtures removed, body stopped, trail emitter swapped for
 * two burst emitters and a sound. From 3.2 on, iterateByDelta returns true. The owning brick never
 * collides with its own fireball and supplies the damage chain index, and it is persisted as an
 * object index in the post-save and post-load passes.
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
import com.evvitro.games.brickbreaker.game.core.brick.BreakableBrick;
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
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.particles.PositionedObject;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

import java.util.ArrayList;

public class CannonFireBall implements PositionedObject, DamagingObject, ProjectileObject {

    static ArrayList<Fixture> deadFixtures = new ArrayList<Fixture>();

    //Core Vars
    public LevelInst levelInst;
    public Body body;
    /**
     * The brick that fired this ball; it is excluded from collisions and read by damageChainIndex,
     * so it must be set before either runs.
     */
    public BreakableBrick brick;

    //Core States
    public float effectTime;

    //Misc
    public Frame frame;
    public EmitterBundle emitterBundle;
    /**
     * Trail emitter; it is null after the burst replaces it.
     */
    public EmitterInst emitterInst;

    //Init
    public CannonFireBall initForBrick(BreakableBrick tBreakableBrick, FloatPoint tLocation, FloatPoint tVelocity, LevelInst tLevelInst) {
        levelInst = tLevelInst;
        brick = tBreakableBrick;

        //Misc
        frame = levelInst.scenes.texture.frameGroups.get(0).frames.get(1);
        emitterBundle = levelInst.scenes.texture.emitterBundles.get(0);

        // The trail starts at a zero point and is linked back to this fireball through
        // sourceObject.
        emitterInst = levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(0), 0, Util.FloatPointZeroNew(), false, true);
        emitterInst.sourceObject = this;
        // Trail velocity is a quarter of the ball's game-unit velocity, so (0, -400) gives (0,
        // -100).
        emitterInst.velocity.set(tVelocity.x * 0.25f,tVelocity.y * 0.25f);

        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyDef.BodyType.DynamicBody;
        // Game units to Box2D units at 0.005: (300, 500) becomes (1.5, 2.5).
        bodyDef.position.set(tLocation.x * 0.005f, tLocation.y * 0.005f);
        bodyDef.gravityScale = 0;
        bodyDef.linearVelocity.set(tVelocity.x * 0.005f, tVelocity.y * 0.005f);
        body = Box2DEx.createBody(levelInst.world, bodyDef, this, "INIT");

        //Add the fixture
        CircleShape shape = new CircleShape();
        FixtureDef fixtureDef= new FixtureDef();
        // Radius is just under 0.1 Box2D units, about 20 game units.
        shape.setRadius(0.099999994f);
        fixtureDef.shape = shape;
        fixtureDef.density = 1;
        fixtureDef.restitution = 0;
        fixtureDef.friction = 0;
        // Category bit 32; mask 3 lets the fixture collide only with fixtures in category bit 1 or
        // 2.
        fixtureDef.filter.categoryBits = 32;
        fixtureDef.filter.maskBits = 3;
        Box2DEx.createFixture(body, fixtureDef, this, "INIT");

        return this;
    }

    @Override
    public CannonFireBall initFromData(NSData buffer, IntRef offset, LevelInst tLevelInst) {
        // loadFromData needs levelInst to create the body; brick stays unset until
        // postLoadFromData.
        levelInst = tLevelInst;

        //Misc
        frame = levelInst.scenes.texture.frameGroups.get(0).frames.get(1);
        emitterBundle = levelInst.scenes.texture.emitterBundles.get(0);

        // The trail velocity is not set here; loadFromData derives it from the saved body when it
        // creates one.
        emitterInst = levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(0), 0, Util.FloatPointZeroNew(), false, true);
        emitterInst.sourceObject = this;

        loadFromData(buffer, offset);

        return this;
    }

    //////////
    // SETUP

    @Override
    public void remove() {
        // 3.0 is the threshold iterateByDelta watches for the burst; from 3.0 on the ball is no
        // longer reactive.
        effectTime = M.MAX(effectTime, 3.0f);
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void destroy() {
        levelInst.particleSystem.removeEmitterInst(emitterInst);
        Box2DEx.destroyBody(levelInst.world, body);
    }

    @Override
    public boolean isReactive() {
        // Reactive strictly below 3.0, so a ball placed at exactly 3.0 by a hit already reports
        // false.
        return effectTime < 3.0f;
    }

    @Override
    public Enums.DamageSource damageSource() {
        return Enums.DamageSource.dsBrick;
    }

    @Override
    public Enums.DamageType damageType() {
        return Enums.DamageType.dtFire;
    }

    @Override
    public Vector2 worldPosition(Vector2 dest) {
        return dest.set(body.getPosition());
    }

    @Override
    public FloatPoint position(FloatPoint dst) {
        Vector2 posa = body.getPosition();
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
    public int damageChainIndex() {
        // Takes the chain index of the firing brick's lastDamage; brick must be non-null here,
        // which after a load means postLoadFromData has run.
        return brick.lastDamage.chainIndex;
    }

    @Override
    public Body body() {
        return body;
    }

    @Override
    public boolean collision(DamagableObject object, Contact contact) {
        // The brick that fired the ball never collides with it; every other object does only while
        // effectTime < 3.0.
        if (object == brick) {
            return false;
        }
        return (effectTime < 3.0f);
    }

    @Override
    public void applyWallCollision(Body ballBody, WorldManifold gworldManifold) {
        // Wall hits move the ball to the 3.0 threshold so the following step runs the burst.
        effectTime = M.MAX(effectTime, 3.0f);
    }

    @Override
    public int applyDamagableCollision(DamagableObject object, WorldManifold gworldManifold) {
        // The test uses <=, so a second damagable contact before the next step still sees exactly
        // 3.0 and also returns 1.
        if (effectTime <= 3.0f) {
            effectTime = 3.0f;
            return 1;
        }
        return 0;
    }

    @Override
    public void applyBrickLinkCollision(BrickLink link, WorldManifold gworldManifold) {
        effectTime = M.MAX(effectTime, 3.0f);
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
        // previousTime lets the burst run only on the step that crosses 3.0.
        float previousTime = effectTime;
        effectTime = effectTime + delta;
        // Crossing the destroy time triggers the burst effect once
        if (previousTime <= 3.0f && effectTime > 3.0f) {
            // Removing the fixtures ends all contacts, and zeroing the velocity pins the burst
            // where the ball was.
            Box2DEx.destroyAllFixtures(body);
            body.setLinearVelocity(Vector2.Zero);

            // The trail emitter is removed and nulled before the two burst emitters start at the
            // same point.
            levelInst.particleSystem.removeEmitterInst(emitterInst);
            emitterInst = null;
            levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(1), 0, position(P.FP.next()), true, true);
            levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(2), 0, position(P.FP.next()), true, true);
            levelInst.playSound("PaddleProjectile-Destroy");
        }
        else if (effectTime >= 3.2f) {
            // Because of the else-if, the crossing step returns false even if one delta carries
            // effectTime past 3.2. From 3.0 with delta 0.016, true comes on the 13th step, at
            // 3.208.
            return true;
        }
        return false;
    }

    //Persistence
    @Override
    public void loadFromData(NSData buffer, IntRef offset) {
        // An existing body is reloaded in place; otherwise one is created from the streamed
        // definition along with a fresh fixture.
        if (body != null) {
            Box2DStreamer.loadBody(body, buffer, offset, true, false);
        }
        else {
            BodyDef bodyDef = new BodyDef();
            bodyDef.type = BodyDef.BodyType.DynamicBody;
            bodyDef.gravityScale = 0;
            Box2DStreamer.loadBodyDef(bodyDef, buffer, offset, true, false);
            body = Box2DEx.createBody(levelInst.world, bodyDef, this, "LOAD");

            //Add the fixture
            CircleShape shape = new CircleShape();
            FixtureDef fixtureDef = new FixtureDef();
            shape.setRadius(0.099999994f);
            fixtureDef.shape = shape;
            fixtureDef.density = 1;
            fixtureDef.restitution = 0;
            fixtureDef.friction = 0;
            fixtureDef.filter.categoryBits = 32;
            fixtureDef.filter.maskBits = 3;
            Box2DEx.createFixture(body, fixtureDef, this, "LOAD");

            // Rebuilds the trail velocity from the saved body: Box2D (0, -2) is game (0, -400),
            // and a quarter of that is (0, -100).
            emitterInst.velocity.set(bodyDef.linearVelocity.x / 0.005f * 0.25f,bodyDef.linearVelocity.y / 0.005f * 0.25f);
        }
        // effectTime is read after the body, in the order saveToData writes them.
        effectTime = buffer.getBytes(effectTime, offset, F.sizeof(effectTime));
    }

    @Override
    public void postLoadFromData(NSData buffer, IntRef offset) {
        // Restores the firing brick from the index postSaveToData wrote; the cast assumes that
        // entry is a BreakableBrick.
        brick = (BreakableBrick)levelInst.gameObjects.objectAtIndexFromData(buffer, offset);
    }

    @Override
    public void saveToData(NSMutableData buffer) {
        Box2DStreamer.saveBody(body, buffer, true, false);
        buffer.appendBytes(effectTime, F.sizeof(effectTime));
    }

    @Override
    public void postSaveToData(NSMutableData buffer) {
        // brick is saved as its index in levelInst.gameObjects, not as object data.
        levelInst.gameObjects.indexOfObjectToData(brick, buffer);
    }

    @Override
    public void drawWithMatrix(GLKMatrix4 projectionMatrix) {
        // Rotation is effectTime × 3π, one and a half turns per unit of time, and no scale is
        // applied.
        levelInst.glUtil.bind2DMatrix(GLKit.GLKMatrix4RotateZSelf(GLUtil.GLKMatrix4Translate2(bindM, projectionMatrix, position(P.FP.next())), effectTime * 3.1415927f * 3.0f));
        frame.draw();
    }

    /**
     * Static scratch matrix shared by every instance and overwritten on each draw; it is
     * initialised with the class, so its place below drawWithMatrix does not matter.
     */
    private static GLKMatrix4 bindM = new GLKMatrix4();

    @Override
    public void drawEffectWithMatrix(GLKMatrix4 projectionMatrix) {
    }

    @Override
    public void drawOverlayWithMatrix(GLKMatrix4 projectionMatrix) {
    }
}
