/*
 * A brick that, when it takes a first one-point hit at two hit points, starts a timed
 * chain-lightning effect instead of just losing a hit point. applyDamage sets performingEffect and
 * gathers nearby breakable bricks with their distances. iterateByDelta then moves effectTime up
 * from -1: the negative part is a wind-up with particles, and from zero on it fires a bolt every
 * 0.075 s at a random brick in a range that widens over time. The effect ends when no target is
 * left, when effectTime reaches 1 or when the range budget runs out, and the brick then takes its
 * own deferred hit.
 */
package com.evvitro.games.brickbreaker.game.core.brick;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.Damage;
import com.evvitro.games.brickbreaker.game.core.GameObjectDistanceWrapper;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.NSPredicate;
import com.evvitro.games.lib.interop.PredicateFilter;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.scene.SceneObject;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;
import com.evvitro.games.lib.vertexanim.Lightning;
import com.evvitro.games.lib.vertexanim.ObjectPosition;

public class TeslaCoilBrick extends Simple2HPBrick {
	public static final NSArray<String> breakSounds = new NSArray<String>(new String[] {"Brick-Damage-Special", ""});
	
	/**
	 * Keeps only entries whose object is a BreakableBrick still above zero hit points, so bricks
	 * destroyed by other means since the list was built are dropped each frame.
	 */
	public static final NSPredicate predicate1 = NSPredicate.predicateWithFormat(new PredicateFilter<GameObjectDistanceWrapper>() {
		@Override
		public boolean check(GameObjectDistanceWrapper r, Object args) {
			return r.object instanceof BreakableBrick && ((BreakableBrick)r.object).hitPoints > 0;
		}
	});
	
	/**
	 * Counts up on every frame whether or not the effect runs, and drives the two coil rotations
	 * in drawEffectWithMatrix.
	 */
	public float effectIteration;
	
	public float effectTime;
	public NSMutableArray<GameObjectDistanceWrapper> bricksByRange;
	public float nextLightningTimeLeft;
	public float lightningMaxRange;
	public float lightningRangeLeft;
	public int lightningCount;
	
	public NSMutableArray<Lightning> lightnings;
	public EmitterInst emitterInst;
	
	/**
	 * One scratch matrix shared by all instances, overwritten on each draw.
	 */
	private static GLKMatrix4 mtmp = new GLKMatrix4();
	
	@Override
	public void postLoad() {
		super.postLoad();
		
		// Starting at -1 gives a wind-up of one time unit before the lightning phase begins at 0.
		this.effectTime = -1f;
		
		// Budget that each hit reduces by the target's distance; for example, hits at 2.0 and 2.5
		// leave 0.2999997, so the third hit ends the effect.
		this.lightningRangeLeft = 4.7999997f;
	}
	
	@Override
	public void finishEffect() {
		// The guard makes repeated calls do nothing once the effect is over.
		if (this.performingEffect) {
			this.performingEffect = false;
			this.bricksByRange = null;
			this.lightnings = null;
			this.emitterInst = null;
		}
	}
	
	@Override
	public NSArray<String> getBreakSounds() {
		return breakSounds;
	}
	
	@Override
	public boolean applyDamage(Damage damage, Object sender, Object stickyObject) {
		// Only a one-point hit at full two hit points, with no effect running and a live body,
		// starts the effect.
		if (this.hitPoints == 2 && damage.points == 1 && performingEffect == false && this.body() != null) {
			this.performingEffect = true;
			CircleShape cs = new CircleShape();
			
			this.bricksByRange = this.levelInst().getGameObjectsOfClassbyDistanceToShape(new NSMutableArray<GameObjectDistanceWrapper>(), BreakableBrick.class, null, cs, this.body().getTransform(), -1f, this);
						
			if (this.bricksByRange.count() != 0) {
				// Range is the last entry's distance but at least 5.4; for example, 7.2 stays 7.2
				// and 3.0 becomes 5.4. With an empty list the previous value is kept.
				this.lightningMaxRange = M.MAX(5.4f, this.bricksByRange.lastObject().distance);
			}
			
			this.lightnings = new NSMutableArray<Lightning>().initWithCapacity(5);
			
			this.emitterInst = this.levelInst().particleSystem.addEmitterInstWithEmitter(this.objectTemplate.emitterBundle.emitters.get(5), 0, Util.FloatPointZeroPool(), true, true);
			
			this.levelInst().playSound("TeslaCoilBrick-Effect");
		}
		
		// super.applyDamage always runs first; the result is true if it reports true, or if the
		// effect is running and the damage has positive points.
		return !super.applyDamage(damage, sender, stickyObject) && (!this.performingEffect || damage.points <= 0) ? false : true;
	}
	
	@Override
	public boolean iterateByDelta(float delta) {
		this.effectIteration += delta;
		
		if (this.performingEffect) {
			// Holds the value before this frame's increment, so the frame that crosses zero can be
			// detected.
			float effTime = this.effectTime;

			// has the effect time expired yet?
            // effect time may run into positives, the positives mean that the brick has been hit, but doesn't lose a hp until the effect ends
            if ((this.effectTime += delta) >= 0f) {
                // if it has just turned to non-negative, clear the particle emitter
                if (effTime < 0f) {
                    // Done once, on the crossing frame; the draw code uses the emitter only while
                    // effectTime is still negative.
                    this.emitterInst = null;
                }
                
                // filter out already destroyed bricks
                bricksByRange.filterUsingPredicate(predicate1);

                nextLightningTimeLeft -= delta;
                
                // if there are no more bricks available, finish the effect
                if (bricksByRange.count() == 0) {
                	// finishEffect clears performingEffect before the deferred hit, and that hit
                	// goes to the superclass, so it cannot start the effect again.
                	this.finishEffect();
                	
                    // destroy this brick as well (without the effect)
                    super.applyDamage(Damage.newWithPoints(1, this.lastDamage.source, this.lastDamage.type, this.lastDamage.chainIndex, null, Vector2.Zero), this, null);
                }
                // if it's time for drawing another lightning, do so
                else if (nextLightningTimeLeft <= 0f) {
                    // Slots line up with the first entries of bricksByRange, so maxDist[index]
                    // still holds the chosen brick's distance after it is removed from the list.
                    float[] maxDist = new float[5];
                    int i;

                    // filter out bricks which are too far away, based on the current time progress of the vfx
                    float distLimit = lightningMaxRange * effectTime / (1f - 0f);

                    // The candidate limit grows with time; for example, a max range of 6.0 at
                    // effectTime 0.5 gives 3.0. The loop stops at the first of up to five entries
                    // beyond the limit, so i counts the leading entries within it.
                    for (i=0;i<M.MIN(5, bricksByRange.count());) {
                    	maxDist[i] = bricksByRange.get(i).distance;

                        if (maxDist[i] > distLimit) {
                            break;
                        }
                        ++i;
                    }
                    
                    // we'll target one of the filtered bricks randomly
                    if (i > 0) {
                        // Chooses among the i leading candidates only.
                        int index = (F.arc4random() % i);
                        BreakableBrick randBrick = (BreakableBrick)bricksByRange.get(index).object;

                        // The center is taken before the target is damaged and removed, and is
                        // used to place the impact particles.
                        FloatPoint brickCenter = randBrick.center(P.FP.next());
                    	// The (0, -29) origin offset matches the translation in
                    	// drawEffectWithMatrix, so the bolt starts at the drawn coil.
                    	Lightning ln = new Lightning().initWithOriginObject(
                            // origin ObjectPosition
                        	new ObjectPosition().initWithObject(this, P.FloatPointMake_P_N(0.0f, -29.0f)),
                            // target ObjectPosition
                        	new ObjectPosition().initWithObject(randBrick, randBrick.centerOffset),
                            -1, 3, 0.5f,
                            // is it the first lightning of this effect?
                            lightnings.count() == 0,
                            true,
                            levelInst().lightningVertexData);
                        
	                    // add it to the scene
                        levelInst().lightnings.addObject(lightnings.addAndReturnObject(ln));
	
                        // fire particles at the target
                        levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.emitters.get(6), 0, brickCenter, true, true);

                        // damage the target! type is dtLightning!
                        randBrick.applyDamage(Damage.newWithPoints(1, Enums.DamageSource.dsBrick, Enums.DamageType.dtLightning, lastDamage.chainIndex + 1, null, randBrick.worldCenter(P.V2.next()).sub(worldPosition(P.V2.next()))), this, null);

                        // Removing the target means each brick is struck at most once per effect.
                        bricksByRange.removeObjectAtIndex(index);
                        // reduce the range left based on the distance of the hit brick
                        lightningRangeLeft -= maxDist[index];

	                    // When no candidate was in range, this reset is skipped, so the next frame
	                    // tries again immediately.
	                    nextLightningTimeLeft = 0.125f * 0.6f;
	
	                    levelInst().playSound("Ball-Collision-Lightning");
                    }

                    // end the effect if one of these were true:
                    //  1. the time of the vfx has run out
                    //  2. the range of the coil has run out
                    if (effectTime >= 1.0f || lightningRangeLeft <= 0f) {
                    	// The end check runs on every frame that is due for a bolt, even when none
                    	// was fired.
                    	this.finishEffect();

                        // destroy this brick as well (without the effect)
                        super.applyDamage(Damage.newWithPoints(1, this.lastDamage.source, this.lastDamage.type, this.lastDamage.chainIndex, null, Vector2.Zero), this, null);
                    }
                }
            }
		}
		
		// The superclass iteration runs on every frame, with or without the effect.
		return super.iterateByDelta(delta);
	}
	
	@Override
	public void drawEffectWithMatrix(GLKMatrix4 matrix) {
		// draw only while undamaged or while performing the effect
		if (this.hitPoints == 2 || this.performingEffect) {
			GLUtil glUtil = levelInst().glUtil;
		
			// Copies the caller's matrix so the applied transforms don't change it.
			mtmp.set(matrix);
			super.applyMatrix(mtmp);
			// Moves to the coil's center; the same -29 offset is used as the lightning origin.
			mtmp = GLKit.GLKMatrix4TranslateSelf(mtmp, 0f, -29.0f, 0f);
				
			// draw first coil
			glUtil.bind2DMatrix(GLKit.GLKMatrix4RotateZ(SceneObject.tmpBindM4, mtmp, effectIteration / 3f * (float)Math.PI));
			// The same frame is drawn twice with rotation rates of π/3 and π/5 per unit of
			// effectIteration, so the two coils turn at different speeds.
			frameGroupInst.frameGroup.frames.get(1).draw();
			
			// draw second coil
			glUtil.bind2DMatrix(GLKit.GLKMatrix4RotateZ(SceneObject.tmpBindM4, mtmp, effectIteration / 5f * (float)Math.PI));
			frameGroupInst.frameGroup.frames.get(1).draw();

			if (performingEffect || this.effectTime < 0f) {

				// Alpha follows the wind-up: -1 gives 0, -0.5 gives 0.5, and 0 or more gives 1 or
				// above.
				float globalAlpha = this.effectTime / (1f - 0f) + 1f;

				// draw lenses				
				glUtil.bindFloatColor(levelInst().globalTint, globalAlpha);
				levelInst().gameTexture.frameGroups.get(0).frames.get(5).draw();
				
				// The emitter is drawn only during the wind-up, the only phase in which it is set.
				if (this.performingEffect && this.effectTime < 0f) {
					// draw particles
					this.emitterInst.drawWithMatrix(mtmp, this.levelInst().globalTint);
				}
				
				// Restores the plain tint so later draws are not faded.
				glUtil.bindFloatColor(levelInst().globalTint);
			}
		}
	}
	
	@Override
	public void loadFromData(NSData data, IntRef shift) {
		super.loadFromData(data, shift);
		// Fields must be read in the same order saveToData writes them, or every later value is
		// misread.
		this.effectIteration = data.getBytes(this.effectIteration, shift, F.sizeof(this.effectIteration));
		this.effectTime = data.getBytes(this.effectTime, shift, F.sizeof(this.effectTime));
		this.nextLightningTimeLeft = data.getBytes(this.nextLightningTimeLeft, shift, F.sizeof(this.nextLightningTimeLeft));
		this.lightningMaxRange = data.getBytes(this.lightningMaxRange, shift, F.sizeof(this.lightningMaxRange));
		this.lightningRangeLeft = data.getBytes(this.lightningRangeLeft, shift, F.sizeof(this.lightningRangeLeft));
	}
	
	@Override
	public void saveToData(NSMutableData data) {
		super.saveToData(data);
		data.appendBytes(this.effectIteration, F.sizeof(this.effectIteration));
		data.appendBytes(this.effectTime, F.sizeof(this.effectTime));
		data.appendBytes(this.nextLightningTimeLeft, F.sizeof(this.nextLightningTimeLeft));
		data.appendBytes(this.lightningMaxRange, F.sizeof(this.lightningMaxRange));
		data.appendBytes(this.lightningRangeLeft, F.sizeof(this.lightningRangeLeft));
	}
	
	@Override
	public void postLoadFromData(final NSData data, IntRef shift) {
		if (this.performingEffect) {
			// Lists are read only when performingEffect is set, mirroring postSaveToData. The flag
			// must have the same value at load as at save, or the read offset goes out of step.
			this.bricksByRange = new NSMutableArray<GameObjectDistanceWrapper>(data, shift, new ExtendedRunnable<GameObjectDistanceWrapper>() {
				@Override
				public GameObjectDistanceWrapper callback(IntRef shift) {
					return new GameObjectDistanceWrapper().initFromData(data, shift, levelInst().gameObjects);
				}
			});
			
			// Lightnings are stored as indices and resolved against the level's lightning list, so
			// that list must already be loaded.
			this.lightnings = new NSMutableArray<Lightning>().initFromData(data, shift, levelInst().lightnings);
			
			// The wind-up emitter is not part of the saved data, so it is created again here.
			if (this.effectTime < 0f) {
				this.emitterInst = this.levelInst().particleSystem.addEmitterInstWithEmitter(this.objectTemplate.emitterBundle.emitters.get(5), 0, Util.FloatPointZeroPool(), true, true);
			}
		}
		else {
			this.bricksByRange = null;
			this.lightnings = null;
		}
	}
	
	@Override
	public void postSaveToData(final NSMutableData data) {
		if (this.performingEffect) {
			// Each entry saves its object as a reference into the level's gameObjects, which
			// postLoadFromData resolves with the same list.
			this.bricksByRange.saveToData(data, new ExtendedRunnable<GameObjectDistanceWrapper>() {
				@Override
				public void callback(GameObjectDistanceWrapper t) {
					t.saveToData(data, levelInst().gameObjects);
				}
			});
			
			this.lightnings.saveIndicesInArray(levelInst().lightnings, data);
		}
	}
}
