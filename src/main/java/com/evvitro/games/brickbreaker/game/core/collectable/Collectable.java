/*
 * A pickup backed by a dynamic Box2D body that moves through CollectableState once per frame.
 * postLoad builds the body, converting pixels to world units at 0.005, and an ElevationHandler,
 * then sets the state to csFalling. iterateByDelta takes a falling pickup past the bottom border
 * (lost) or through a pick-up phase that pauses, then pulls it onto the paddle (earned), and
 * finally to csDestroyed. paddleCollision and bottomCollision add the gold value to goldEarned or
 * goldLost. saveToData and loadFromData must keep the same field order.
 */
package com.evvitro.games.brickbreaker.game.core.collectable;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.Filter;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.CollidingObject;
import com.evvitro.games.brickbreaker.game.core.DamagableObject;
import com.evvitro.games.brickbreaker.game.core.ElevatingObject;
import com.evvitro.games.brickbreaker.game.core.ElevationHandler;
import com.evvitro.games.brickbreaker.game.core.LevelInst;
import com.evvitro.games.brickbreaker.game.core.level.TombsLevelInst;
import com.evvitro.games.engine.core.BooleanRef;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.box2dex.Box2DEx;
import com.evvitro.games.lib.box2dex.Box2DStreamer;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.dispatch_once_t;
import com.evvitro.games.lib.scene.Scene;
import com.evvitro.games.lib.scene.SceneObject;
import com.evvitro.games.lib.scene.SceneObjectTemplate;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

import java.util.ArrayList;
import java.util.Locale;

public class Collectable extends SceneObject implements CollidingObject, ElevatingObject, FallingCollectableObject {
	private static dispatch_once_t onceToken = new dispatch_once_t();
	private static BooleanRef earlyCollectableLossDetection = null;
	/**
	 * Lazily creates a single shared flag, starting false. When it is set, a falling pickup whose
	 * y exceeds the paddle's by 0.86 or more fails the TombsLevelInst challenge.
	 */
	public static BooleanRef earlyCollectableLossDetection() {
		F.dispatch_once(onceToken, new ExtendedRunnable<Object>() {
			@Override
			public void callback() {
				earlyCollectableLossDetection = new BooleanRef(false);
				earlyCollectableLossDetection.value = false;
			}
		});
		
		return earlyCollectableLossDetection;
	}

	/**
	 * Set for pickups spawned by initOnTheFlyAt. These skip the superclass postLoad, get a random
	 * spin, and return true from iterateByDelta when destroyed. Level pickups are instead
	 * deactivated and kept.
	 */
	public boolean isOnTheFly;
	public String source;
	
	public Body body;
	public Enums.CollectableState state = Enums.CollectableState.getItem(0);
	public ElevationHandler elevationHandler;
	
	/**
	 * Progress value with these ranges: 0 to 0.25 is the pause after pickUp, 0.25 to 0.5 is the
	 * flight to the paddle, 0.5 means at rest or arrived, and 0.5 to 1 is the shrink in
	 * csDestroying.
	 */
	public float collectIteration;
	public float pickUpIteration;
	/**
	 * Time scale for the flight phase, derived from the distance to the paddle in
	 * applyPickUpMovement.
	 */
	public float pickUpTime;
	
	
	public Collectable initOnTheFlyAt(FloatPoint point, SceneObjectTemplate objectTemplate, Scene scene, String source) {
		super.initWithTemplate(objectTemplate, scene);
		setOriginalPosition(point);
		setOriginalRotation( (float) (Util.randomFloatOpen()*Util.M_PI_M_2) );
		isOnTheFly = true;
		this.source = source;
		postLoad();
		return this;
	}
	
	@Override
	public Collectable initFromData(NSData data, IntRef position, LevelInst level) {
		super.initFromData(data, position, level.scenes.objectTemplatesByIndex.objectAtIndexFromData(data, position), level);
		return this;
	}
	
	@Override
	public void postLoad() {
		// Only pickups loaded from the level run the superclass postLoad.
		if(!isOnTheFly) {
			super.postLoad();
		}

		BodyDef bodyDef = new BodyDef();
		bodyDef.type = BodyDef.BodyType.DynamicBody;
		// Pixels to world units: a point at (400, 600) becomes (2, 3).
		bodyDef.position.set(originalPosition(P.FP.next()).x * 0.005f, originalPosition(P.FP.next()).y * 0.005f);
		bodyDef.angle = originalRotation();
		bodyDef.linearDamping = 3.0f;

		if(isOnTheFly) {
			bodyDef.angularVelocity = Util.randomSignedFloat()*3.1415927f;
			// Adds π in the spin's own direction, pushing it away from zero. For example, a random
			// value of -0.5 gives -0.5π - π = -1.5π.
			bodyDef.angularVelocity += Util.signf(bodyDef.angularVelocity)*3.1415927f;
		}
		
		body = Box2DEx.createBody(levelInst().world, bodyDef, this, String.format(Locale.US, "%s-%s(%d)", source, isOnTheFly ? "Y" : "N", frameGroupInst.currentFrameIndex()));
		
		// Fixtures use category 64 and mask 71. applyPickUpMovement later narrows the mask to 69,
		// which drops bit 2.
		frameGroupInst.currentFrame.shape.addFixturesForObject(this, Util.FloatPointZero(P.FP.next()), 0.005f, body, 3.0f, 0.4f, 0.8f, (short) 64, (short) 71, false);
		
		elevationHandler = new ElevationHandler().initWithObject(this, body.getFixtureList().get(0).getShape().getRadius(), levelInst() );
		state = Enums.CollectableState.csFalling;
		collectIteration = 0.5f;
		// If the paddle's pick-up timer has at least 0.5 left, a new pickup starts its pick-up
		// phase at once.
		if(levelInst().paddle.collectablePickUpTimeLeft >= 0.5f) {
			pickUp();
		}
	}
	
	@Override
	public void destroy() {
		elevationHandler = null;
		// The body becomes null afterwards. saveToData records this, so loading skips the body
		// data.
		Box2DEx.destroyBody(levelInst().world, body);
		body = null;
	}
	
	public LevelInst levelInst() { return (LevelInst) scene; }
	
	@Override public boolean isActive() {
		// Speed squared of at least 0.25 means a speed of at least 0.5 world units per second.
		// While the level finishes its balls and levelStateIteration is above -2, every falling
		// pickup counts as active.
		return (state == Enums.CollectableState.csFalling && ( 
			(levelInst().levelState() == Enums.LevelState.lsFinishingBalls && levelInst().levelStateIteration > -2.0f) || 
			body.getLinearVelocity().len2() >= 0.25f // speed ^ 2
		));
	}

	@Override
	public boolean isReactive() {
		return (state == Enums.CollectableState.csFalling); 
	}

	@Override
	public Body body() { return body; }

	@Override
	public Vector2 worldPosition(Vector2 dst) {
		return dst.set(body.getPosition());
	}
	
	@Override public Enums.SaveType saveType() {
		// Objects in scene.objects are the level-placed ones; the rest were spawned during play.
		return scene.objects.containsObject(this) ? Enums.SaveType.stStatic : Enums.SaveType.stDynamic;
	}
	
	// elevation
	
	@Override
	public int groundLayer() {
		return 0;
	}
	
	@Override
	public ElevationHandler getElevationHandler() {
		return elevationHandler;
	}
	
	@Override
	public void postIterate() {
		
	}
	
	// Collectable stuff
	
    public int getGoldValue() {
        return objectTemplate.properties.intForKey("Collectable-Value");
    }
	
	/**
	 * Shared scratch objects, reused by every call instead of allocating new ones.
	 */
	static FloatPoint tmp1FP_paddleCollision = new FloatPoint();
	static Vector2 tmp1V2_paddleCollision = new Vector2();
	
    @Override public void paddleCollision() {
		
        // csPickingUp is accepted so that both an arrival and a contact during flight count.
        // Switching to csPickedUp stops a second credit. With the multiplier running, a value of 3
        // becomes 15.
        if(state == Enums.CollectableState.csFalling || state == Enums.CollectableState.csPickingUp) {
			state = Enums.CollectableState.csPickedUp;
			int value = getGoldValue();
			if(levelInst().paddle.collectableMultiplierTimeLeft != 0.0f) {
				value *= 5;
			}
			levelInst().goldEarned += value;

			Vector2 boxPoint = tmp1V2_paddleCollision.set(body.getPosition());
			// Scales back to pixels (×200) for the bonus indicator and the burst emitter.
			boxPoint.scl( 200.0f );
			levelInst().createdVirtualGameObjects.addObject(P.SBI.next().initAt(Util.FloatPointMake(tmp1FP_paddleCollision, boxPoint.x, boxPoint.y + levelInst().paddle.getGoldBonusIndicatorOffset()), value, levelInst()));

            levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.emitters.get(0), 0, Util.FloatPointMake(tmp1FP_paddleCollision, boxPoint.x, boxPoint.y), true, true);
        }
    }
	
    @Override public void bottomCollision() {
		// Only falling pickups count as lost; one already being picked up is not.
		if(state == Enums.CollectableState.csFalling) {
			state = Enums.CollectableState.csReachedBottom;
			int value = getGoldValue();
			if(levelInst().paddle.collectableMultiplierTimeLeft != 0.0f) {
				value *= 5;
			}
			levelInst().goldLost += value;
		}
	}
	
	public void applyPickUpMovement() {
		Filter filter = new Filter();
		filter.categoryBits = 64;
		filter.maskBits = 69;
		// The new filter is applied to every fixture. Damping and gravity are switched off, so the
		// velocity set each frame in iterateByDelta alone moves the body.
		for(Fixture fixture : body.getFixtureList()) {
			fixture.setFilterData(filter);
		}
		body.setLinearDamping(0.0f);
		body.setGravityScale(0.0f);
		
		float dst = levelInst().paddle.worldPosition(P.V2.next()).sub(body.getPosition()).len();
		
		// Example: a distance of 2.475 gives (2.475 / 4.95) / 0.5 = 1.0. The flight covers 0.25 of
		// collectIteration, so it lasts about 0.25 s.
		pickUpTime = (dst / 4.95f) / 0.5f;
		pickUpIteration = 0.0f;
	}
	
	public void pickUp() { 
		// Only a falling pickup can start. Resetting collectIteration to 0 begins the pause phase.
		if(state == Enums.CollectableState.csFalling) {
			state = Enums.CollectableState.csPickingUp;
			collectIteration = 0.0f;
		}
		
	}
	
	static ArrayList<Fixture> deadFixtures = new ArrayList<>();
	static Vector2 tmpV2 = new Vector2();
	
	@Override public boolean iterateByDelta(float delta) {
		// A pickup already destroyed reports false on every later call.
		if(state == Enums.CollectableState.csDestroyed) {
			return false;
		}

		Vector2 position = body.getPosition();
		Vector2 paddlePosition = levelInst().paddle.worldPosition(tmpV2);
		// Body y minus the bottom edge (worldActualHeight + levelOffset) in world units. A value
		// of 0 or more means the body is at or past the border.
		float borderPoint = position.y - (levelInst().worldActualHeight + levelInst().levelOffset) * 0.005f;
		

		if(state == Enums.CollectableState.csFalling) {
			
			// Check for collectable loss
			if(earlyCollectableLossDetection().value && (position.y - paddlePosition.y) >= 0.85999995f)
				((TombsLevelInst) levelInst()).failChallengeWithObject(this);
			
			
			if(borderPoint >= 0.0f) {
				bottomCollision();
			}
		}
		
		if(state == Enums.CollectableState.csPickingUp) {
			// The clamp below makes collectIteration land exactly on 0.5, so arrival is handled on
			// the following frame.
			if(collectIteration == 0.5f) {
				paddleCollision();
			} else {
				// quad -> linear
				if(collectIteration >= 0.25f) {
					// The eased progress from the previous frame.
					float oldOmega = pickUpIteration;
					// Moving
					float time = pickUpTime;
					if(levelInst().paddle.collectablePickUpTimeLeft < 2.0f) {
						// Below 2, the flight slows by a factor of 3 minus the timer clamped to
						// [1, 2]. A timer of 1.5 gives ×1.5, and a timer of 1 or less gives ×2.
						time *= (3 - Util.ensureRange(levelInst().paddle.collectablePickUpTimeLeft, 1.0f, 2.0f));
					}
					collectIteration = M.MIN(collectIteration + delta / time, 0.5f);
					// Eases progress quadratically from 0 to 1 across the flight range.
					pickUpIteration = Util.sqrf((collectIteration-0.25f) / 0.25f);
					Vector2 v = paddlePosition.sub(position);
					// Sets a velocity that covers the share (p − old) / (1 − old) of the remaining
					// distance in this frame, so the body reaches the paddle when p hits 1.
					v.scl(((pickUpIteration - oldOmega) / (1.0f - oldOmega)) / delta);
					body.setLinearVelocity(v); 
				} else {
					// Rises at 0.5 per second and reaches 0.25 after 0.5 s, which applies the
					// pick-up movement once.
					collectIteration = M.MIN(collectIteration + 0.5f * delta, 0.25f);
					if(collectIteration == 0.25f) {
						applyPickUpMovement();
					}
				}
			}
		}
		
		if(state == Enums.CollectableState.csPickedUp || state == Enums.CollectableState.csReachedBottom) {
			// Without fixtures there are no more contacts. A picked-up body is frozen in place,
			// while a lost one keeps falling under gravity.
			Box2DEx.destroyAllFixtures(body);
			if(state == Enums.CollectableState.csPickedUp) {
				body.setGravityScale(0.0f);
				body.setLinearVelocity(Vector2.Zero);
				levelInst().playSound(getPickUpSound());
			}
			
			state = state == Enums.CollectableState.csPickedUp ? Enums.CollectableState.csDestroying : Enums.CollectableState.csFallingOverBottom;
		}
		
		// A lost pickup falls another 0.225 world units (45 px) past the border before it is
		// destroyed.
		if(state == Enums.CollectableState.csFallingOverBottom && borderPoint>=0.225f) {
			state = Enums.CollectableState.csDestroyed;
		}
		
		if(state == Enums.CollectableState.csDestroying) {
			// Goes from 0.5 to 1 at 4 per second, which takes 0.125 s.
			collectIteration = collectIteration + delta / 0.25f;
			if(collectIteration >= 1.0f) {
				state = Enums.CollectableState.csDestroyed;
			}
		}
		
		if(state == Enums.CollectableState.csDestroyed) {
			if(!isOnTheFly) {
				body.setActive(false);
			}
			// Returns true only for on-the-fly pickups, and only on the frame they reach
			// csDestroyed.
			return isOnTheFly;
		}
		
		elevationHandler.iterateByDelta(delta);
		
		return false;
	}
	
	// Drawing Update
	
	static GLKMatrix4 applyMatrix = new GLKMatrix4();
    public void applyMatrix(GLKMatrix4 matrix, boolean rotate) {
		Vector2 position = body.getPosition();
		float rotation = body.getAngle();
		
		float elevation = elevationHandler.getElevation();
		
        // Translates in pixels and lifts the sprite by its elevation.
        matrix = GLKit.GLKMatrix4TranslateSelf(matrix, position.x / 0.005f, position.y / 0.005f - elevation, 0.0f);
        
		if(rotate) {
			matrix = GLKit.GLKMatrix4RotateZSelf(matrix, rotation);
		}
        
        // Scale is 1 + elevation / 40, so an elevation of 10 gives 1.25. It is then multiplied by
        // the bubble-down curve while destroying, or by the bubble curve over the flight mapped
        // onto 0 to 1.
        if(elevation > 0.0f || collectIteration != 0.5f) {
	        float scaleValue = 1.0f;
			float shadowFactor = elevation / 10.0f;
			shadowFactor = shadowFactor * 0.25f + 1.0f;
			scaleValue *= shadowFactor;
			
			if(collectIteration > 0.5f) {
				float value = Util.bubbleDownInterval(collectIteration);
				scaleValue *= value;
			} else if(collectIteration > 0.25f) {
				float value = Util.bubbleInterval((collectIteration - 0.25f) * 4.0f);
				scaleValue *= value;
			}
	        
	        GLUtil.GLKMatrix4Scale2Self(matrix, scaleValue);
        }
    }
    
	static GLKMatrix4 drawWithMatrix_tmp1M4 = new GLKMatrix4();
	@Override
	public void drawWithMatrix(GLKMatrix4 matrix) {
		drawWithMatrix_tmp1M4.set(matrix);
		
		// Compares enum values, so every state ordered before csDestroyed is drawn.
		if(state.value < Enums.CollectableState.csDestroyed.getValue()) {
			applyMatrix(drawWithMatrix_tmp1M4, true);

			levelInst().glUtil.bind2DMatrix(drawWithMatrix_tmp1M4);
			frameGroupInst.currentFrame.draw();
		}
	}

	@Override
	public void drawEffectWithMatrix(GLKMatrix4 matrix) {
	}
	
	@Override
	public void drawOverlayWithMatrix(GLKMatrix4 matrix) {
	}
	
	@Override public boolean collision(DamagableObject obj, Contact contact) {
		return true;
	}
	
	@Override
	public void loadFromData(NSData data, IntRef position){
		super.loadFromData(data, position);
		
		// Reads fields in the order saveToData writes them: isOnTheFly, state, the body flag, the
		// body and elevation data, the pick-up fields only when picking up, and collectIteration.
		isOnTheFly = data.getBytes(isOnTheFly, position, F.sizeof(isOnTheFly));
		
		state = Enums.CollectableState.getFromData(data, position);
		
		if(data.getBoolAtIndex(position)) {
			// An existing body is updated from the data. Otherwise one is rebuilt the same way
			// postLoad builds it, from the stored body definition.
			if(body != null) {
				Box2DStreamer.loadBody(body, data, position, true, true);
			} else {
				BodyDef bodyDef = new BodyDef();
				bodyDef.type = BodyDef.BodyType.DynamicBody;
				bodyDef.linearDamping = 3.0f;
				
				Box2DStreamer.loadBodyDef(bodyDef, data, position, true, true);
				
				body = Box2DEx.createBody(levelInst().world, bodyDef, this, isOnTheFly ? "LOAD-Y" : "LOAD-N");
				frameGroupInst.currentFrame.shape.addFixturesForObject(this, Util.FloatPointZeroNew(), 0.005f, body, 3.0f, 0.4f, 0.8f, (short) 64, (short) 71, false);
				setOriginalPosition(Util.FloatPointMakeNew(bodyDef.position.x / 0.005f, bodyDef.position.y / 0.005f));
				
				elevationHandler = new ElevationHandler().initWithObject(this, body.getFixtureList().first().getShape().getRadius(), levelInst() );
				
				if(state == Enums.CollectableState.csPickingUp && collectIteration >= 0.25f) {
					applyPickUpMovement();
				}
			}
			
			elevationHandler.loadFromData(data, position);
		} else if(body != null) {
			destroy();
		}
		
		if(isOnTheFly) {
			// An on-the-fly pickup takes its original position from the restored body, converted
			// to pixels.
			Vector2 bodyPosition = body.getPosition().cpy();
			bodyPosition.scl( 200.0f );
			setOriginalPosition(Util.FloatPointMakeNew(bodyPosition.x, bodyPosition.y));
		} else {
			body.setActive(state != Enums.CollectableState.csDestroyed);
		}
		
		if(state == Enums.CollectableState.csPickingUp) {
			pickUpTime = data.getBytes(pickUpTime, position, F.sizeof(pickUpTime));
			pickUpIteration = data.getBytes(pickUpIteration, position, F.sizeof(pickUpIteration));
		}
		
		collectIteration = data.getBytes(collectIteration, position, F.sizeof(collectIteration));
	}
	
	@Override
	public void saveToData(NSMutableData data) {
		super.saveToData(data);
		
		data.appendBytes(isOnTheFly, F.sizeof(isOnTheFly));
		
		data.appendBytes(state.value, F.sizeof(state));

		data.appendBool(body != null);

		if(body != null) {
			Box2DStreamer.saveBody(body, data, true, true);
			elevationHandler.saveToData(data);
		}

		if(state == Enums.CollectableState.csPickingUp) {
			data.appendBytes(pickUpTime, F.sizeof(pickUpTime));
			data.appendBytes(pickUpIteration, F.sizeof(pickUpIteration));
		}
		
		data.appendBytes(collectIteration, F.sizeof(collectIteration));
	}
	
	@Override
	public void postLoadFromData(NSData data, IntRef position){
		if(body != null) {
			elevationHandler.postLoadFromData(data, position);
		}		
	}
	
	@Override
	public void postSaveToData(NSMutableData data) {
		if(body != null) {
			elevationHandler.postSaveToData(data);
		}
	}
	
	/**
	 * Subclasses return the name of the sound played on pick-up; the base class has none.
	 */
	public String getPickUpSound() { return null; }
	public void setState(Enums.CollectableState state) { }
}
