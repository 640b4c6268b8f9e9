/*
 * Simulates a paddle cannon shot as a Box2D circle moving down at 6 world units per second with no
 * gravity. A single float, effectTime, serves as its state: it is negative while the shot is live,
 * counting up from -2 toward 0; it is exactly 0 once a hit or removal is pending; and it is
 * positive while the shot shrinks away. Collision callbacks only push effectTime to 0, and
 * iterateByDelta then handles the visible destruction once before running a 0.2-unit fade and
 * reporting completion. On a hit with a damagable object, a fiery, icy or lightning paddle spawns
 * its matching destruction effect and sound. Saving writes the body state followed by effectTime,
 * and loading reads them back in the same order.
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
import com.evvitro.games.brickbreaker.game.core.brick.Brick;
import com.evvitro.games.brickbreaker.game.core.brick.BrickLink;
import com.evvitro.games.brickbreaker.game.core.effects.DestructionEffect;
import com.evvitro.games.brickbreaker.game.core.effects.ExplosionEffect;
import com.evvitro.games.brickbreaker.game.core.effects.FreezeEffect;
import com.evvitro.games.brickbreaker.game.core.effects.LightningEffect;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.box2dex.Box2DEx;
import com.evvitro.games.lib.box2dex.Box2DStreamer;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.particles.PositionedObject;
import com.evvitro.games.lib.texture.FrameGroupInst;
import com.evvitro.games.lib.util.FloatPoint;

import java.util.ArrayList;

public class PaddleCannonProjectile implements PositionedObject, DamagingObject, ProjectileObject {
    
    public LevelInst levelInst;
    public Body body;
    /**
     * Starts at -2, so a shot that hits nothing expires after two units of simulation time.
     */
    public float effectTime;
    
    public FrameGroupInst frameGroupInst;
    
    public PaddleCannonProjectile initAt(FloatPoint position, LevelInst level) {
        this.levelInst = level;
        
        // Uses frame group 2 of the paddle's bundle, which is animated each iterate and drawn in
        // drawEffectWithMatrix.
        frameGroupInst = new FrameGroupInst().initFromFrameGroup(this.levelInst.paddle.frameGroupBundle.frameGroups.get(2));
        
        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyDef.BodyType.DynamicBody;
        // Pixel coordinates are scaled by 0.005 to get world units, so a paddle point at (200,
        // 400) becomes (1, 2).
        bodyDef.position.set(position.x*0.005f, position.y*0.005f);
        bodyDef.gravityScale = 0.0f;
        bodyDef.linearVelocity.set(new Vector2(0.0f, -6.0f));
        
        body = Box2DEx.createBody(levelInst.world, bodyDef, this, "INIT");
        
        CircleShape circleShape = new CircleShape();
        FixtureDef fixtureDef = new FixtureDef();
        
        // This radius is about 10 pixels once divided by 0.005.
        circleShape.setRadius(0.049999997f);
        fixtureDef.shape = circleShape;
        fixtureDef.density = 1.0f;
        fixtureDef.restitution = 0.0f;
        fixtureDef.friction = 0.0f;
        
        // Category 32 with mask 3 means the shot only collides with fixtures whose category bits
        // overlap 1 or 2.
        fixtureDef.filter.categoryBits = 32;
        fixtureDef.filter.maskBits = 3;
        
        Box2DEx.createFixture(body, fixtureDef, this, "INIT");
        
        effectTime = -2.0f;
        return this;
    }
    @Override
    public PaddleCannonProjectile initFromData(NSData data, IntRef offset, LevelInst level) {
        this.levelInst = level;
        
        frameGroupInst = new FrameGroupInst().initFromFrameGroup(this.levelInst.paddle.frameGroupBundle.frameGroups.get(2));

        loadFromData(data, offset);
        return this;
    }
    
    @Override
    public void destroy() {
        Box2DEx.destroyBody(levelInst.world, body);
        body = null;
    }
    
    @Override
    public boolean isActive() {
        return true;
    }
    @Override
    public boolean isReactive() {
        // Reactive and able to collide only while live; after the first hit, effectTime is at
        // least 0.
        return (effectTime < 0.0f);
    }
    
    @Override
    public Enums.DamageSource damageSource() {
        return Enums.DamageSource.dsPaddle;
    }
    
    @Override
    public Enums.DamageType damageType() {
        // Fiery, lightning and overload paddles give fire, lightning and overload-energy damage;
        // any other paddle type, icy included, gives collision damage.
        return (levelInst.paddleType == Enums.PaddleType.ptFiery ? Enums.DamageType.dtFire : (levelInst.paddleType == Enums.PaddleType.ptLightning ? Enums.DamageType.dtLightning : (levelInst.paddleType == Enums.PaddleType.ptOverload ? Enums.DamageType.dtOverloadEnergy : Enums.DamageType.dtCollision)));
    }
    
    @Override
    public int damageChainIndex() {
        return 0;
    }
    
    @Override
    public Vector2 worldPosition(Vector2 out) {
        return out.set(body.getPosition());
    }
    
    @Override
    public FloatPoint position(FloatPoint out) {
        Vector2 position = body.getPosition();
        // Converts back from world units to pixels; a body at (1, 2) returns (200, 400).
        return out.set(position.x/0.005f, position.y/0.005f);
    }
    
    @Override
    public Enums.SaveType saveType() {
        return Enums.SaveType.stDynamic;
    }
    
    @Override
    public Body body() {
        return body;
    }
    
    @Override
    public boolean collision(DamagableObject damagable, Contact contact) {
        return (effectTime < 0.0f);
    }
    
    @Override
    public void applyWallCollision(Body wallBody, WorldManifold worldManifold) {
        // MAX makes a wall hit end a live shot, and leaves a shot that is already fading at its
        // current time.
        effectTime = M.MAX(effectTime, 0.0f);
    }
    @Override
    public int applyDamagableCollision(DamagableObject object, WorldManifold worldManifold) {
        int res = 0;
        
        // Only the first hit while live takes effect; later contacts return 0 and change nothing.
        if (effectTime < 0.0f) {
            effectTime = 0.0f;
            
            // An icy paddle spawns its freeze effect only on bricks, while fiery and lightning
            // paddles spawn theirs on any damagable object.
            if (levelInst.paddleType == Enums.PaddleType.ptFiery || (levelInst.paddleType == Enums.PaddleType.ptIcy && object instanceof Brick) || levelInst.paddleType == Enums.PaddleType.ptLightning) {
                try {
                    // The effect class and sound name are looked up by paddleType.value, and the
                    // effect is placed at the first manifold contact point, converted to pixels.
                    levelInst.createdGameObjects.addObject(destructionEffectClasses[levelInst.paddleType.value].newInstance().initAtforPaddleCannonProjectile(P.FloatPointMake_P_N(worldManifold.getPoints()[0].x/0.005f, worldManifold.getPoints()[0].y/0.005f), object, 1.0f, levelInst.paddle));
                } catch (InstantiationException e) {
                    D.error(e);
                } catch (IllegalAccessException e) {
                    D.error(e);
                }
                levelInst.playSound(destructionEffectSoundNames[levelInst.paddleType.value]);
                // An icy hit that spawns its effect returns 0; every other first hit returns 1.
                res = (levelInst.paddleType == Enums.PaddleType.ptIcy) ? 0 : 1;
            }
            else {
                res = 1;
            }
        }
        return res;
    }
    @Override
    public void applyBrickLinkCollision(BrickLink brickLink, WorldManifold worldManifold) {
        effectTime = M.MAX(effectTime, 0.0f);
    }
    
    @Override
    public void remove() {
        effectTime = M.MAX(effectTime, 0.0f);
    }
    @Override
    public boolean iterateByDelta(float simulationLevelDelta) {
        frameGroupInst.iterateByDelta(simulationLevelDelta);
        if (effectTime < 0.0f) {
            // Clamps at 0, so a live shot with 0.3 left and a delta of 0.5 lands exactly on 0 and
            // is destroyed next iterate.
            effectTime = M.MIN(effectTime + simulationLevelDelta, 0.0f);
        }
        else if (effectTime == 0.0f) {
            // Dropping the fixtures and stopping the body leaves it in the world for position
            // reads but out of contact while it fades.
            Box2DEx.destroyAllFixtures(body);
            body.setLinearVelocity(Vector2.Zero);
            
            levelInst.particleSystem.addEmitterInstWithEmitter(levelInst.paddle.emitterBundle.emitters.get(2), 0, position(P.FP.next()), true, true);
            levelInst.playSound("PaddleProjectile-Destroy");
            
            // A small positive step makes this branch run only once and starts the fade phase.
            effectTime = 0.001f;
        }
        else if (effectTime > 0.0f) {
            effectTime += simulationLevelDelta;
            // With 0.016 deltas, the fade reaches 0.2 after about 13 steps and then returns true.
            if (effectTime >= 0.2f) {
                return true;
            }
        }
        return false;
    }
    @Override
    public void postIterate() {
    }
    
    @Override
    public void drawWithMatrix(GLKMatrix4 parentMatrix) {
    }
    
    @Override
    public void drawEffectWithMatrix(GLKMatrix4 parentMatrix) {
        // The scale is 1 while live and falls linearly during the fade; at effectTime 0.1 it is
        // 0.5.
        levelInst.glUtil.bind2DMatrix(GLUtil.GLKMatrix4Scale2Self(GLUtil.GLKMatrix4Translate2(P.M4_bind1, parentMatrix, position(P.FP.next())), 1.0f - M.MAX(effectTime, 0.0f)/0.2f));
        frameGroupInst.currentFrame().draw();
    }
    
    @Override
    public void drawOverlayWithMatrix(GLKMatrix4 parentMatrix) {
    }
    
    @Override
    public int groundLayer() {
        return 0;
    }
    
    @Override
    public void loadFromData(NSData in, IntRef offset) {
        // A body that already exists is restored in place; otherwise it is rebuilt from the saved
        // definition.
        if (body != null) {
            Box2DStreamer.loadBody(body, in, offset, true, false);
            effectTime = in.getBytes(effectTime, offset, F.sizeof(effectTime));
        }
        else {
            BodyDef bodyDef = new BodyDef();
            bodyDef.type = BodyDef.BodyType.DynamicBody;
            bodyDef.gravityScale = 0.0f;
            // The saved body definition comes before effectTime in the stream, matching
            // saveToData.
            Box2DStreamer.loadBodyDef(bodyDef, in, offset, true, false);
            body = Box2DEx.createBody(levelInst.world, bodyDef, this, "LOAD");
            effectTime = in.getBytes(effectTime, offset, F.sizeof(effectTime));

            // effectTime has just been read, so fixtures are rebuilt only for a projectile that
            // was still live when saved.
            if (effectTime < 0.0f) {
                CircleShape circleShape = new CircleShape();
                FixtureDef fixtureDef = new FixtureDef();

                circleShape.setRadius(0.049999997f);
                fixtureDef.shape = circleShape;
                fixtureDef.density = 1.0f;
                fixtureDef.restitution = 0.0f;
                fixtureDef.friction = 0.0f;

                fixtureDef.filter.categoryBits = 32;
                fixtureDef.filter.maskBits = 3;

                Box2DEx.createFixture(body, fixtureDef, this, "LOAD");
            }
        }
    }
    
    @Override
    public void saveToData(NSMutableData out) {
        Box2DStreamer.saveBody(body, out, true, false);
        out.appendBytes(effectTime, F.sizeof(effectTime));
    }
    
    @Override
    public void postLoadFromData(NSData in, IntRef offset) {
    }
    @Override
    public void postSaveToData(NSMutableData out) {
    }
    
    static ArrayList<Fixture> deadFixtures = new ArrayList<Fixture>();
        
    /**
     * Indexed by paddleType.value; the null slots at both ends are never reached, because the call
     * site only handles fiery, icy and lightning paddles.
     */
    static Class<? extends DestructionEffect> destructionEffectClasses[] = new Class[] {
        null,
        ExplosionEffect.class,
        FreezeEffect.class,
        LightningEffect.class,
        null,
    };
    /**
     * Kept parallel to destructionEffectClasses, so both arrays must stay in the same order.
     */
    static final String destructionEffectSoundNames[] = new String[] {
        null,
        "Ball-Collision-Fiery",
        "Ball-Collision-Icy",
        "Ball-Collision-Lightning",
        null,
    };
    
}
