package com.evvitro.games.brickbreaker.game.core.brick;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Contact;
import com.evvitro.games.lib.box2dex.ContactEdge;
import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.CollidingObject;
import com.evvitro.games.brickbreaker.game.core.GameObject;
import com.evvitro.games.brickbreaker.game.core.SwitchController;
import com.evvitro.games.brickbreaker.game.core.SwitchableObject;
import com.evvitro.games.brickbreaker.game.core.ball.Ball;
import com.evvitro.games.brickbreaker.game.core.collectable.Collectable;
import com.evvitro.games.engine.app.STAppConfig;
import com.evvitro.games.engine.core.BooleanRef;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.box2dex.B2Math;
import com.evvitro.games.lib.box2dex.B2Rot;
import com.evvitro.games.lib.box2dex.Box2DEx;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.particles.Emitter;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.util.FloatColor;
import com.evvitro.games.lib.util.Util;

/**
 * Brick that cannot be broken by hits. As a switchable grinder, it opens and closes through states
 * 0 (closed), 1 (opening), 2 (open) and -1 (closing).
 */
public class UnbreakableBrick extends Brick implements SwitchableObject {
	static FloatColor switchableColor = new FloatColor(1, 1.15f, 1.05f, 0.6f);
	static FloatColor _switchableColor = new FloatColor(1, 1.15f, 1.05f, 0.6f);
	
	public float elevation;
	public float destroyIteration;
	
	public int hitPoints;
	
	private int state;
	public float stateChangeDelay;
	
	public SwitchController switchController;
	
	@Override
	public void postLoad() {
		super.postLoad();
		// A large value that stays above zero, so the brick is never broken by normal play. It
		// only reaches 0 while the level is finishing.
		this.hitPoints = 1000;
		this.state = 2;
		// A random delay of up to 0.565 before it closes when the level ends, so bricks do not all
		// close at once.
		this.destroyIteration = Util.randomFloat() * 0.565f;
	}
	
	@Override
	public void destroy() {
		this.switchController = null;
		super.destroy();
	}

	public void updateElevation() {
		// Elevation runs from 0 to about 10, based on the frame group and frame progress. For
		// example, group 0 at frame 5 of 10 gives 5.
		this.elevation = (M.MIN(this.frameGroupIndex(), 1) + this.frameGroupInst.currentFrameIndex()) * 10f / this.frameGroupInst.frameGroup.frames.count();
	}
	
	public void iterateTouchingObjects(ExtendedRunnable<GameObject> callback) {
		ContactEdge ce = new ContactEdge(this.body());
		while (ce.hasValue()) {
			if (ce.getContact().isTouching()) {
				callback.callback((GameObject)Box2DEx.getOtherObjectOfContact(ce.getContact(), this));
			}
            ce.next();
		}
	}
	
	/**
	 * Returns true only when an opening really starts. A blocked opening returns false after
	 * setting a delay, so the caller tries again later.
	 */
	public boolean setState(boolean state) {
		// Bricks without all three animation groups snap straight to fully open or fully closed.
		if (objectTemplate.frameGroupBundle.frameGroups.count() >= 3) {
		    // opening
		    if (state && this.state < 1) {
		    	// if switch is turned on from a fully closed state
		        if (this.state == 0) {
		    		// if the switch is supposed to change elevation for a grinder-relevant object
		    		if (this.changesElevationOnSwitch()) {
		    			// check for objects that are positioned over this brick
		    			BooleanRef objectsOn = new BooleanRef(false);

		    			iterateTouchingObjects(
		    				new ExtendedRunnable<GameObject>() {
			    				@Override
			    				public void callback(GameObject go) {
			    					Vector2 fp = go.worldPosition(P.V2.next());
			    					// if it is positioned on the collider body
			    	                if (Box2DEx.b2BodyTestPoint(body(), fp)) {
			    	                    objectsOn.value = true;
			    	                    // check if it has special physical properties (collectable) that doesn't collide with bricks
			    	                    if (go instanceof Collectable) {
			    	                        // throw it
			    	                        go.body().applyLinearImpulse(B2Math.b2Mul(P.V2.next(), B2Rot.b2Rot((-1.0f - Util.randomFloat() * 4.0f) * (float)Math.PI / 6f), P.V2.next((0.5f + Util.randomFloat() * 0.5f) * 7200f * 0.005f * 0.005f, 0f)), fp, true);
			    	                    }
			    	                }
			    				}
		    				}
		    			);

		                // if it has found...
		                if (objectsOn.value) {
		                	// If the emitter setup throws, the fallback delay of 1.625 lies inside
		                	// the normal random range of 1.25 to 2.0.
		                	try {
			                    // setting the state change to a random value
			                    stateChangeDelay = Util.randomFloat() * 0.75f + 1.25f;
			                    // firing some particles to signal the state change has preliminary effects
			                    levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.emitters.get(3), 0, position(P.FP.next()), true, true);
		                    } catch (Exception e) {
		                    	stateChangeDelay = 1.0f + 0.25f + 0.375f;

		                    	if (STAppConfig.DEV_MODE) {
		                    		D.error("unbreakable grinderrel még valami nem kerek");
		                    	}
		                    }

		                    levelInst().playSound("UnbreakableBrick-Destroy");
		                    return false;
		                }
		            }

		            // if the object isn't obstructed, play the animation of the grinder opening, from the closed frame
		            setFrameGroupIndex(0);
		            // The opening plays the closing group backwards, so it starts from the last
		            // frame.
		            frameGroupInst.setCurrentFrameIndex(frameGroupInst.lastFrameIndex());

		            levelInst().playSound("UnbreakableBrick-Destroy");
		        }
		        // if it's in the middle of the switch animation, take the last progress of the closing animation and go on with the opening
		        else if (this.state == -1) {
		            // flip the progress
		            float iter = frameGroupInst.iteration();
		            setFrameGroupIndex(0);
		            // Carrying the iteration over lets a reversed animation continue from its
		            // current point without jumping.
		            frameGroupInst.setIteration(iter);
		        }    
		            
		        // state is now while opening
		        this.state = 1;

		        // set elevation based on the current feedback
		        this.updateElevation();
		        return true;
		    }
		    
			// closing
		    else if (!state && this.state > 0) {
		    	// if there's a completely finished opening
		    	if (this.state == 2) {
		    		// Group 2 is the closing animation, played forwards. Group 0 plays backwards
		    		// while opening.
		    		setFrameGroupIndex(2);

		            // particles to signal it starts closing
		            levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.emitters.get(2), 0, position(P.FP.next()), true, true);
		            levelInst().playSound("UnbreakableBrick-Destroy");
		                
		            try {
			            // Bodies resting on the brick are woken so the physics engine notices that
			            // the surface is changing.
			            ContactEdge ce = new ContactEdge(body());
			    		while (ce.hasValue()) {
			    			if (ce.getContact().isTouching()) {
				                ((GameObject)Box2DEx.getOtherObjectOfContact(ce.getContact(), this)).body().setAwake(true);
			    			}
		                    ce.next();
		                }
	                } catch (Exception e) {}
				}
		        // if it has been only half-opened yet, take the previous frame excecution progress and go on with the closing
		        else if (this.state == 1) {
		            // flip the progress
		            float iter = frameGroupInst.iteration();
		            setFrameGroupIndex(2);
		            frameGroupInst.setIteration(iter);
		        }

		        // state is now while closing
		        this.state = -1;

		        // update elevation feedback
		        this.updateElevation();
		    }
		}
		else {
			// Setting the state directly skips the animation and the effects.
			this.state = state ? 2 : 0;
		}

	    return false;    
	}
	
	@Override
	public int groundLayer() {
		// When closed, the brick moves to ground layer 1; otherwise it uses layer 0.
		return this.state == 0 ? 1 : 0;
	}
	
	@Override
	public boolean canBeFrozen() {
		// Only a fully open grinder can be frozen.
		return super.canBeFrozen() && this.state == 2;
	}
	
	@Override
	public Frame getFrozenFrame() {
		return objectTemplate.frameGroupBundle.frameGroups.get(1).frames.get(0);
	}
	
	@Override
	public Emitter getFreezeEmitter() {
		return objectTemplate.emitterBundle.emitters.get(0);
	}

	@Override
	public boolean collision(CollidingObject collider, Contact contact) {
		boolean send = true;

		if (collider instanceof Ball) {
			if (this.freezeIteration >= 0.5f) {
				// remove frost from the object if it's frosted
				this.removeFreeze();
				
				// spawn particles that should look like the frost is removing
				this.levelInst().particleSystem.addEmitterInstWithEmitter(this.objectTemplate.emitterBundle.emitters.get(1), 0, position(P.FP.next()), true, true);
			}
		}

		// if unbreakable grinder is in closed state, don't send the collision (it should just go through)
		if (this.state == 0) {
			// A closed grinder lets colliders pass through. A ball still clears frost first.
			send = false;
		}
				
		return send;
	}
		
	@Override
	public boolean isSwitchable() {
		return properties.intForKey("Object-Switchable", 1) != 0;
	}
		
	@Override
	public NSArray<SwitchableObject> assignSwitchController(SwitchController switchController) {
		// A brick takes only its first controller. Later controllers get an empty list and are
		// ignored.
		if (this.switchController != null) {
			return new NSArray<SwitchableObject>();
		}
		
		this.switchController = switchController;
		
		// initial loading of current visual state
		if (!switchController.state) {
			this.setFrameGroupIndex(2);
			this.frameGroupInst.setCurrentFrameIndex(this.frameGroupInst.lastFrameIndex());
			this.state = 0;
			this.updateElevation();
		}
		
		return new NSArray<SwitchableObject>(new SwitchableObject[]{this});
	}
	
	public boolean changesElevationOnSwitch() {
		return true;
	}

	@Override
	public boolean iterateByDelta(float delta) {
		if (this.hitPoints > 0) {
			if (this.levelInst().levelState() == Enums.LevelState.lsFinishingBricks) {
		        if (this.destroyIteration != 0f)
		        {
		            this.destroyIteration = this.destroyIteration - delta;
		        }
		        // destroyIteration is clamped at 0 and the overshoot is taken off delta. For
		        // example, 0.1 left with a delta of 0.3 leaves 0.2 for the rest of the frame.
		        if (this.destroyIteration <= 0f)
		        {
		            delta = delta + this.destroyIteration;
		            this.destroyIteration = 0f;
		            this.hitPoints = 0;
		            setState(false);
		            // If none of the delta is left, the closing animation is not advanced this
		            // frame.
		            if (delta <= 0)
		            {
		            	return super.iterateByDelta(delta);
		            }
		        }
			}
			else {
				// A frozen brick ignores switch changes until it thaws, and the delay does not
				// count down meanwhile.
				if (this.freezeIteration == 0 && this.switchController != null) {
					// iterate pre switch delay if there is any
					if (this.stateChangeDelay > 0) {
						this.stateChangeDelay = M.MAX(this.stateChangeDelay - delta, 0f);
					}
					
					// if the delay is fully played out, go ahead and process the switch according to the switch controller
					if (this.stateChangeDelay == 0 && this.setState(this.switchController.state)) {
						return super.iterateByDelta(delta);
					}
				}
			}
		}
		
		if(this.hitPoints > 0) {	
		    if (this.state == 1) {
		    	// iterate the animation backwards
		        if (frameGroupInst.reverseIterateByDelta(delta)) {
		        	// once the animation has played through, the opening is finished
		            this.state = 2;
		        }
		        
		        // update elevation feedback
				this.updateElevation();
		    }
		    else if (this.state == -1) {
		    	// iterate the animation forwards, return value tells if said animation has played through
                if (this.frameGroupInst.iterateByDelta(delta)) {
                    this.state = 0;
                    // wake up every object that was suspended on this brick
                    this.iterateTouchingObjects(
        				new ExtendedRunnable<GameObject>() {
		    				@Override
		    				public void callback(GameObject go) {
		    					if (go instanceof Collectable) {
		    						go.body().setAwake(true);
		    					}
		    				}
        				}
        			);
                }
                
                // update elevation feedback
				this.updateElevation();
		    }
		}
		else if(this.hitPoints == 0) {
		    // if hit points run out, finish animation
		    if (this.frameGroupInst.iterateByDelta(delta)) {
		        this.state = 0;
		        
                // wake up every object that was suspended on this brick
                this.iterateTouchingObjects(
    				new ExtendedRunnable<GameObject>() {
	    				@Override
	    				public void callback(GameObject go) {
	    					if (go instanceof Collectable) {
	    						go.body().setAwake(true);
	    					}
	    				}
    				}
    			);
                
                // destroy showing gameobject, we don't need it anymore
                destroy();
                this.hitPoints = -1;
		    }
		    
            // update elevation feedback
			this.updateElevation();
		}
		
		return super.iterateByDelta(delta);
	}
	
	@Override
	public void drawWithMatrix(GLKMatrix4 matrix) {
		// if this brick is a switchable object, do the tinting needed
		if (switchController != null) {
			// Multiplies the switchable tint with the global tint into a shared scratch colour,
			// then restores the global tint afterwards.
			this.levelInst().glUtil.bindFloatColor(Util.FloatColorMul(_switchableColor, switchableColor, levelInst().globalTint, Util.ColorMixType.cmKeep));
			super.drawWithMatrix(matrix);
			this.levelInst().glUtil.bindFloatColor(levelInst().globalTint);
		}
		else {
			super.drawWithMatrix(matrix);
		}
	}
		
	@Override
	public void loadFromData(NSData data, IntRef shift) {
		super.loadFromData(data, shift);
		// Read order must match saveToData exactly.
		hitPoints = data.getBytes(hitPoints, shift, F.sizeof(hitPoints));
		state = data.getBytes(state, shift, F.sizeof(state));
		elevation = data.getBytes(elevation, shift, F.sizeof(elevation));
		destroyIteration = data.getBytes(destroyIteration, shift, F.sizeof(destroyIteration));
	}
	
	@Override
	public void saveToData(NSMutableData data) {
		super.saveToData(data);
		data.appendBytes(hitPoints, F.sizeof(hitPoints));
		data.appendBytes(state, F.sizeof(state));
		data.appendBytes(elevation, F.sizeof(elevation));
		data.appendBytes(destroyIteration, F.sizeof(destroyIteration));
	}
	
    protected SwitchController switchController() {
		return switchController;
	}
    
    @Override
    public void postSaveToData(NSMutableData data) {
    }
    
    @Override
    public void switchStateDidChange() {
    }
}
