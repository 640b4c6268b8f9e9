/*
 * Models a collectable that moves through the level as a zero-gravity Box2D body with a trailing
 * particle emitter, and drives it through a state machine until iterateByDelta returns true.
 * initAt or initFromData puts it in csFalling. paddleCollision, bottomCollision and remove then
 * start a pick-up, an exit past the bottom or a removal. Later iterations strip fixtures and the
 * emitter, then either play a short shrinking collect animation or let it drift off screen.
 * Subclasses supply the sprite through frame() and act on pick-up by checking for csPickedUp
 * before delegating here; that is the one call in which that state is seen. Pixels convert to
 * physics units by a factor of 0.005, so 200 pixels is 1 world unit.
 */
package com.evvitro.games.brickbreaker.game.core.powerup;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.LevelInst;
import com.evvitro.games.brickbreaker.game.core.Profile;
import com.evvitro.games.brickbreaker.game.core.collectable.FallingCollectableObject;
import com.evvitro.games.engine.core.IntRef;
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

public class PowerUp implements PositionedObject, FallingCollectableObject {
    public Frame frame;
    public Enums.CollectableState state;
    /**
     * Progress of the collect animation. It advances toward 1 while destroying, scales the sprite
     * in applyMatrix, and is saved and loaded with the body.
     */
    public float collectIteration;
    public Body body;
    /**
     * Trail emitter that follows this object through sourceObject. It is removed and set to null
     * once the power-up is picked up, reaches the bottom or is removed.
     */
    public EmitterInst emitterInst;
    private LevelInst levelInst;
    static ArrayList<Fixture> deadFixtures = new ArrayList<Fixture>();

    /**
     * Seconds a ball destruction effect lasts. The base is 4 for fiery, icy, lightning and
     * overload, or 2.75 for massive. It is multiplied by the positive power-up time upgrade, by
     * 1.1 if the tablet is owned, and by the gift multiplier. With upgrade 1, the tablet owned and
     * gift 1, fiery lasts 4 × 1.1 = 4.4. Any other type gives 0.
     */
    public static float effectTimeOfBallDestructionEffect(Enums.BallDestructionEffectType ballDestructionEffectType)
    {
        float result = 0f;
        Profile profile = Profile.sharedProfile();
        float tabletIncreasePositivePowerUpTimeMultiplier = 1.1f;

        switch (ballDestructionEffectType) 
        {
            case deFiery:
            case deIcy:
            case deLightning:
            case deOverload:
            {
                result = 4f * profile.upgrades.currentDerivedValueOfUpgrade(Enums.UpgradeType.utGeneralPositivePowerUpTime) * (profile.upgrades.isTabletAcquired(Enums.TabletType.ttIncreasedPositivePowerUpTime) ? tabletIncreasePositivePowerUpTimeMultiplier : 1f) * profile.giftManager.positivePowerUpTimeMultiplier;
            } break;
            
            case deMassive:
            {
                result = 2.75f * profile.upgrades.currentDerivedValueOfUpgrade(Enums.UpgradeType.utGeneralPositivePowerUpTime) * (profile.upgrades.isTabletAcquired(Enums.TabletType.ttIncreasedPositivePowerUpTime) ? tabletIncreasePositivePowerUpTimeMultiplier : 1f) * profile.giftManager.positivePowerUpTimeMultiplier;
            } break;
            
            default:
            {
            }
        }
        return result;
    }

    /**
     * Both isActive and isReactive turn false as soon as a collision or remove() moves the state
     * off csFalling.
     */
    public boolean isActive(){
        return state == Enums.CollectableState.csFalling;
    }
    
    public boolean isReactive()
    {
        return state == Enums.CollectableState.csFalling;
    }
    
    public Vector2 worldPosition(Vector2 result) 
    {
        return result.set(body.getPosition());
    }
    
    /**
     * Divides world units by 0.005, so a body at (1, 2) reports (200, 400) pixels.
     */
    public FloatPoint position(FloatPoint result)
    {
        Vector2 bodyPosition = body.getPosition();
        return result.set(bodyPosition.x/0.005f, bodyPosition.y/0.005f);
    }
    
    @Override
    public void postIterate() 
    {
    }

    @Override
    public Enums.SaveType saveType() { return Enums.SaveType.stDynamic;}

    @Override
    public Body body() {
        return body;
    }

    /**
     * Only a falling power-up can be picked up. Zeroing velocity holds the collect animation in
     * place.
     */
    @Override
    public void paddleCollision() 
    {
        if (this.state == Enums.CollectableState.csFalling)
        {    
            this.state = Enums.CollectableState.csPickedUp;
            this.body.setLinearVelocity(Vector2.Zero);
        }
    }

    @Override
    public void bottomCollision() 
    {
        if (this.state == Enums.CollectableState.csFalling)
        {
            this.state = Enums.CollectableState.csReachedBottom;
        }
    }
    
    /**
     * Setting collectIteration to 0.5 makes the destroying phase last 0.125 s. It also skips the
     * burst, which fires only when the value crosses 0.25.
     */
    public void remove()
    {
        if (this.state == Enums.CollectableState.csFalling || this.state == Enums.CollectableState.csFallingOverBottom)
        {
            this.state = Enums.CollectableState.csRemoved;
            this.body.setLinearVelocity(Vector2.Zero);
            this.collectIteration = 0.5f;
        }
    }
    
    public int groundLayer(){ return -1;} 

    @Override
    public boolean iterateByDelta(float delta) 
    {
        // Removing the fixtures ends contacts, and the trail emitter is dropped. Pick-up and
        // removal then enter csDestroying, while a bottom hit becomes csFallingOverBottom.
        if (this.state == Enums.CollectableState.csPickedUp || this.state == Enums.CollectableState.csReachedBottom || this.state == Enums.CollectableState.csRemoved)
        {
            Box2DEx.destroyAllFixtures(this.body);
            this.levelInst.particleSystem.removeEmitterInst(this.emitterInst);
            this.emitterInst = null;
            this.state = (this.state == Enums.CollectableState.csPickedUp || this.state == Enums.CollectableState.csRemoved) ? Enums.CollectableState.csDestroying : Enums.CollectableState.csFallingOverBottom;
        }

        // Without fixtures the power-up keeps moving until its pixel y passes the level's actual
        // height plus offset plus 40. It then finishes with no animation.
        if (this.state == Enums.CollectableState.csFallingOverBottom && this.body().getPosition().y/0.005f >= this.levelInst.worldActualHeight + this.levelInst.levelOffset + 40f)
        {
            this.state = Enums.CollectableState.csDestroyed;
        }
        
        if (this.state == Enums.CollectableState.csDestroying)
        {
            float prevCollectIteration = this.collectIteration;
            // Dividing by 0.25 makes 0 to 1 take 0.25 s, so each step at 60 updates per second
            // adds about 0.067. Emitter 1 of bundle 11 bursts once, on the step that crosses 0.25.
            this.collectIteration += delta/0.25f;
            if (prevCollectIteration < 0.25f && this.collectIteration >= 0.25f)
            {
                this.levelInst.particleSystem.addEmitterInstWithEmitter(this.levelInst.gameTexture.emitterBundles.get(11).emitters.get(1), 0, this.position(P.FP.next()), true, true);            
            }
            
            if (this.collectIteration >= 1f)
            {
                this.state = Enums.CollectableState.csDestroyed;
            }
        }
        
        return this.state == Enums.CollectableState.csDestroyed;
    }
    
    /**
     * Translates to the body's pixel position, rotates by the body angle, then scales uniformly by
     * Util.bubbleDownInterval of collectIteration.
     */
    public void applyMatrix(GLKMatrix4 mtx)
    {
        Vector2 translation = this.body.getPosition();
        float rotation = this.body.getAngle();
        mtx = GLKit.GLKMatrix4TranslateSelf(mtx, translation.x/0.005f, translation.y/0.005f, 0f);
        mtx = GLKit.GLKMatrix4RotateZSelf(mtx, rotation);
        float progress = Util.bubbleDownInterval(this.collectIteration);
        GLUtil.GLKMatrix4Scale2Self(mtx, progress);
    }
    
    /**
     * Scratch matrix shared by every power-up. drawWithMatrix loads the caller's matrix into it
     * before this object's transform is applied.
     */
    public static GLKMatrix4 mtmp = new GLKMatrix4();
    @Override
    public void drawWithMatrix(GLKMatrix4 mtx) 
    {
        this.applyMatrix(mtmp.set(mtx));
        this.levelInst.glUtil.bind2DMatrix(mtmp);
        this.frame.draw();
    }

    @Override
    public void drawEffectWithMatrix(GLKMatrix4 mtx) 
    {
    }

    @Override
    public void drawOverlayWithMatrix(GLKMatrix4 mtx) 
    {
    }
    
    /**
     * The base returns no sprite. initAt and loadFromData need a subclass frame, because they
     * build fixtures from its shape.
     */
    public Frame frame()
    {
        return null;
    }
    
    public PowerUp(){
        this.state = Enums.CollectableState.getItem(0);
    }
    
	@Override
	public void loadFromData(NSData d, IntRef p)
	{
        // An existing body is reused by streaming its state in. Otherwise a zero-gravity dynamic
        // body is built from the stream and given fixtures as in initAt.
        if (this.body != null)
        {
            Box2DStreamer.loadBody(this.body, d, p, true, false);
        }
        else
        {
            BodyDef bodyDef = new BodyDef();
            bodyDef.type = BodyDef.BodyType.DynamicBody;
            bodyDef.gravityScale = 0f;
            Box2DStreamer.loadBodyDef(bodyDef, d, p, true, false);

            this.body = Box2DEx.createBody(this.levelInst.world, bodyDef, this, "LOAD");
	    this.frame.shape.addFixturesForObject(this, Util.FloatPointZeroNew(), 0.005f, this.body, 1f, 0f, 0f, 
	        (short) 128, (short) 5, false);
        }
        // emitterInst must already exist here, and initFromData creates it before calling this.
        this.emitterInst.velocity.set(this.body.getLinearVelocity().x*0.125f, 84.375f);
        
        // State and collectIteration are read after the body, in the order saveToData writes them.
        this.state = Enums.CollectableState.getFromData(d, p);

        this.collectIteration = d.getBytes(this.collectIteration, p, F.sizeof(this.collectIteration));
	}
    
    public LevelInst levelInst() {
        return this.levelInst;
    }
    
    /**
     * levelInst is set first because frame() reads sprites through it. The y speed of 3.375 world
     * units per second is 675 pixels per second, and the emitter's 84.375 is that speed times
     * 0.125.
     */
    public PowerUp initAt(FloatPoint pt, LevelInst pLevelInst) 
    {        
        this.levelInst= pLevelInst;

        this.frame = this.frame();

        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyDef.BodyType.DynamicBody;

        bodyDef.position.set(pt.x*0.005f, pt.y*0.005f);

        bodyDef.gravityScale = 0;
        bodyDef.linearVelocity.set(new Vector2(0f, 3.375f));

        this.body = Box2DEx.createBody(this.levelInst.world, bodyDef, this, "INIT");

        this.frame.shape.addFixturesForObject(this, Util.FloatPointZeroNew(), 0.005f, this.body, 1f, 0f, 0f, 
                (short) 128, (short) 5, false);
        	
        this.emitterInst = this.levelInst.particleSystem.addEmitterInstWithEmitter(this.levelInst.gameTexture.emitterBundles.get(11).emitters.get(0), 0, Util.FloatPointZeroNew(), false, true);
        this.emitterInst.sourceObject = this;
        this.emitterInst.velocity.set(0f, 84.375f);

        this.state = Enums.CollectableState.csFalling;

        return this;
    }

    @Override
    public PowerUp initFromData(NSData d, IntRef p, LevelInst pLevelInst)
    {
        this.levelInst= pLevelInst;
        
        this.frame = this.frame();
        
        this.emitterInst = this.levelInst.particleSystem.addEmitterInstWithEmitter(this.levelInst.gameTexture.emitterBundles.get(11).emitters.get(0), 0, Util.FloatPointZeroNew(), false, true);
        this.emitterInst.sourceObject = this;
        this.emitterInst.velocity.set(0f, 84.375f);
        
        this.loadFromData(d, p);
        return this;
    }
    
    @Override
    public void saveToData(NSMutableData d) {
	    // Keep this order matched with loadFromData: body, state value, collectIteration.
	    Box2DStreamer.saveBody(this.body, d, true, false);
        d.appendBytes(this.state.getValue(), F.sizeof(this.state));
        d.appendBytes(this.collectIteration, F.sizeof(this.collectIteration));
    }

    @Override
    public void postSaveToData(NSMutableData d) 
    {
    }

    @Override
	public void postLoadFromData(NSData d, IntRef p) 
    {
	}

    public void destroy() 
    {
        this.levelInst.particleSystem.removeEmitterInst(this.emitterInst);
        Box2DEx.destroyBody(this.levelInst.world, this.body);
        this.body = null;
    }

}
