/*
 * A fire-type projectile that launches from the paddle with constant velocity along negative y and
 * is simulated by a Box2D body. The signed effectTime field is its state machine: collision
 * callbacks move it from flight (negative) to zero, iterateByDelta then strips the fixtures, stops
 * the body, spawns particles and plays a sound, and finally runs a 0.2 second shrink effect before
 * returning true to signal completion. drawWithMatrix scales the sprite down as that effect runs.
 * Save and load stream the body and then effectTime, in that order.
 */
package com.evvitro.games.brickbreaker.game.core.projectile;

import android.opengl.GLES20;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.WorldManifold;
import com.evvitro.games.brickbreaker.game.core.Core;
import com.evvitro.games.brickbreaker.game.core.DamagableObject;
import com.evvitro.games.brickbreaker.game.core.DamagingObject;
import com.evvitro.games.brickbreaker.game.core.LevelInst;
import com.evvitro.games.brickbreaker.game.core.brick.BrickLink;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.box2dex.Box2DStreamer;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.particles.PositionedObject;
import com.evvitro.games.lib.texture.FrameGroupInst;
import com.evvitro.games.lib.util.FloatPoint;

public class PaddleProjectile extends PositionedObject implements DamagingObject, ProjectileObject {
    public LevelInst levelInst;
    public FrameGroupInst frameGroupInst;
    // < 0: flying, == 0: just hit, > 0: hit effect running
    public float effectTime;
    
    /**
     * Created in initAt or loadFromData, with both the body and its fixture carrying this object
     * as user data, and set to null by destroy.
     */
    public Body body;
    
    public PaddleProjectile() {
        
    }

    public PaddleProjectile initAt(final FloatPoint point, LevelInst levelInst) {
        this.levelInst = levelInst;
        
        // initFromData uses the same frame group, so restored projectiles draw like fresh ones.
        frameGroupInst = new FrameGroupInst(this.levelInst.gameTexture.frameGroupBundles.get(13).frameGroups.get(1));
        
        {
            BodyDef bodyDef = new BodyDef();
            bodyDef.type = BodyDef.BodyType.DynamicBody;
            // view coordinates to world coordinates
            bodyDef.position.set(point.x * 0.005f, point.y * 0.005f);
            // Zero gravity, restitution and friction leave the set velocity as the only motion.
            bodyDef.gravityScale = 0.0f;
            bodyDef.linearVelocity.set(new Vector2(0.0f, -6.0f));
            body = this.levelInst.world.createBody(bodyDef);
            body.setUserData(this);

            CircleShape shape = new CircleShape();
        
            FixtureDef fixtureDef = new FixtureDef();
        
            // With the 0.005 scale this radius is about 10 view units.
            shape.setRadius(0.049999997f);
            
            fixtureDef.shape = shape;
            fixtureDef.density = 1.0f;
            fixtureDef.restitution = 0.0f;
            fixtureDef.friction = 0.0f;
            
            // Under Box2D filtering this fixture only touches fixtures whose category shares a bit
            // with 3 and whose mask includes 16.
            fixtureDef.filter.categoryBits = 16;
            fixtureDef.filter.maskBits = 3;
        
            Fixture fixture = body.createFixture(fixtureDef);
            fixture.setUserData(this);
        }
        
        // Flight lifetime: iterateByDelta counts this up to 0, so an unhit projectile triggers its
        // hit effect after 2 seconds of simulated time.
        effectTime = -2.0f;
        
        return this;
    }
    
    public PaddleProjectile initFromData(NSData data, IntRef offset, LevelInst levelInst) {
        // levelInst must be set before loadFromData, because body is still null on a new instance
        // and that branch creates the body in levelInst.world.
        this.levelInst = levelInst;
        
        frameGroupInst = new FrameGroupInst(this.levelInst.gameTexture.frameGroupBundles.get(13).frameGroups.get(1));
        
        loadFromData(data, offset);
        
        return this;
    }
    
    public void destroy() {
        // Afterwards body is null, so position, worldPosition and drawWithMatrix must not be
        // called.
        levelInst.world.destroyBody(body);
        body = null;
    }
    
    public boolean isActive() {
        return true;
    }
    
    public boolean isReactive() {
        return true;
    }
    
    public Core.DamageSource damageSource() {
        return Core.DamageSource.dsPaddle;
    }
    
    public Core.DamageType damageType() {
        return Core.DamageType.dtFire;
    }

    public Vector2 worldPosition(Vector2 point) {
        return point.set(body.getPosition());
    }
    
    public FloatPoint position(FloatPoint point) {
        Vector2 p = body.getPosition();
        return point.set(p.x/0.005f, p.y/0.005f);
    }
    
    
    public Core.SaveType saveType() {
        return Core.SaveType.stDynamic;
    }
    
    public Body getBody() {
        return body;
    }
    
    public boolean collision(DamagableObject object) {
        // Only a flying projectile reports a collision.
        return effectTime < 0.0f;
    }
    
    public void applyWallCollisionAt(WorldManifold result) {
        // MAX turns flight into a pending hit but leaves a running effect where it is.
        effectTime = M.MAX(effectTime, 0.0f);
    }
    
    public int applyDamagableCollision(DamagableObject damagingObjectBBC, WorldManifold result) {
        int rc = 0;
        // Only the first hit returns 1, so later contacts in the same step count no damage.
        if (effectTime < 0.0f) {
            effectTime = 0.0f;
            rc = 1;
        }
        return rc;
    }
    
    public void applyBrickLinkCollision(BrickLink brickLink, WorldManifold result) {
        effectTime = M.MAX(effectTime, 0.0f);
    }
    
    public void remove() {
        effectTime = M.MAX(effectTime, 0.0f);
    }
    
    public boolean iterateByDelta(float delta) {
        frameGroupInst.iterateByDelta(delta);
        if (effectTime < 0.0f) {
            // Example: -2.0 plus a 0.016 delta gives -1.984. MIN clamps the last step to exactly
            // 0.0 so the next branch is reached.
            effectTime = M.MIN(effectTime+delta, 0.0f);
        } else if (effectTime == 0.0f) {
            // Removing the fixtures ends all further contacts, while the body stays so position
            // still works.
            for(Fixture fixture : body.getFixtureList()) {
                body.destroyFixture(fixture);
            }
            body.setLinearVelocity(Vector2.Zero);
            levelInst.particleSystem.addEmitterInstWithEmitter(levelInst.gameTexture.emitterBundles.get(10).emitters.get(0),
                    0, position(P.FP.next()), true, true);
            levelInst.playSound("PaddleProjectile-Destroy");
            // A small positive value moves the next call into the effect branch, so the teardown
            // runs once.
            effectTime = 0.001f;
        } else if (effectTime > 0.0f) {
            effectTime+=delta;
            // Returning true tells the caller the effect has finished.
            if (effectTime >= 0.2f) {
                return true;
            }
        }
        return false;
    }
    
    public void drawEffectWithMatrix(final GLKMatrix4 matrix) {
    }
    
    private static GLKMatrix4 bindM = new GLKMatrix4();
    
    public void drawWithMatrix(final GLKMatrix4 matrix) {
        float blendK;
        
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
        
        // Scale runs from 1 in flight down to 0 at the end: an effectTime of 0.1 gives 0.5.
        blendK = 1.0f - M.MAX(effectTime, 0.0f)/0.2f;
        
        levelInst.glUtil.bind2DMatrix(
                GLUtil.GLKMatrix4Scale2Self(
                GLUtil.GLKMatrix4Translate2(bindM, matrix, position(P.FP.next())), blendK));
        frameGroupInst.currentFrame.draw();
        
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    public void loadFromData(NSData data, IntRef offset) {
        // An existing body is only updated in place, while a new instance builds its body from the
        // stream.
        if (body != null) {
            Box2DStreamer.loadBody(body, data, offset, true, false);
            // effectTime is read after the body, in the same order that saveToData writes them.
            effectTime = data.getBytes(effectTime, offset, F.sizeof(effectTime));
        } else {
            BodyDef bodyDef = new BodyDef();
            bodyDef.type = BodyDef.BodyType.DynamicBody;
            bodyDef.gravityScale = 0.0f;
            Box2DStreamer.loadBodyDef(bodyDef, data, offset, true, false);
            body = this.levelInst.world.createBody(bodyDef);
            body.setUserData(this);
            effectTime = data.getBytes(effectTime, offset, F.sizeof(effectTime));
            // A fixture is only rebuilt for a projectile saved in flight. One saved during its
            // effect stays fixture-free, as it was before saving.
            if (effectTime < 0.0f) {
                {
                    CircleShape shape = new CircleShape();
        
                    FixtureDef fixtureDef = new FixtureDef();
        
                    shape.setRadius(0.049999997f);
            
                    fixtureDef.shape = shape;
                    fixtureDef.density = 1.0f;
                    fixtureDef.restitution = 0.0f;
                    fixtureDef.friction = 0.0f;
            
                    fixtureDef.filter.categoryBits = 16;
                    fixtureDef.filter.maskBits = 3;
        
                    Fixture fixture = body.createFixture(fixtureDef);
                    fixture.setUserData(this);
                }
            }
        }
    }
    
    public void saveToData(NSMutableData data) {
        // Write order must match what loadFromData reads: body state first, then effectTime.
        Box2DStreamer.saveBody(body, data, true, false);
        data.appendBytes(effectTime, F.sizeof(effectTime));
    }
    
    public void postSaveToData(NSMutableData data) {
        
    }
}
