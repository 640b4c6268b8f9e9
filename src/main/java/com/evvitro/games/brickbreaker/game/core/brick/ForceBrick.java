/*
 * One-hit brick that, while it still has hit points, applies a distance-scaled force each step to
 * every in-play ball that is not stuck to an object. Subclasses supply the raw vector through
 * getForceVectorForBrick. The particle emitter is kept only while hitPoints is 1: it is added in
 * postLoad, removed on the breaking hit or in destroy, and reconciled after loading.
 */
package com.evvitro.games.brickbreaker.game.core.brick;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.evvitro.games.brickbreaker.game.core.Core;
import com.evvitro.games.brickbreaker.game.core.ball.Ball;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.util.Util;

public class ForceBrick extends Simple1HPBrick {
	/**
	 * Shared by all instances and returned by getBreakSounds.
	 */
	static final NSArray breakSounds = new NSArray<String>("Brick-Damage-Special");
	
	public EmitterInst emitterInst;
	
	@Override
	public void postLoad() {
		super.postLoad();
		emitterInst = levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.emitters.get(4), 0, 
				position(P.FP.next()), true, true); 
	}
	
	@Override
	public void destroy() {
		levelInst().particleSystem.removeEmitterInst(emitterInst);
		emitterInst = null;
		super.destroy();
	}
	
	@Override
	public void createFixtures() {
		// Circular body of radius 0.225 with zero restitution, full friction and fixed collision
		// filter bits.
		CircleShape shape = new CircleShape(); 
    	FixtureDef fixtureDef = new FixtureDef();
	    shape.setRadius(0.225f);
	    fixtureDef.shape = shape;
	    fixtureDef.density = 1f;
		fixtureDef.restitution = 0f;
	    fixtureDef.friction = 1f;
	    fixtureDef.filter.categoryBits = 2;
	    fixtureDef.filter.maskBits = 60;	
	    body().createFixture(fixtureDef);
	}
	
	@Override
	public NSArray getBreakSounds() {
		return breakSounds;
	}
	
	public Vector2 getForceVectorForBrick(Ball ball) {
		// cpy is needed because iterateByDelta calls scl on the result, which would otherwise
		// change the shared Vector2.Zero constant.
		return Vector2.Zero.cpy();
	}
	
	@Override
	public boolean applyDamage(int hp, Core.DamageSource damageSource, Core.DamageType damageType, Vector2 collisionPoint) {
		// A positive hit at one hit point breaks the brick, so the emitter is removed before the
		// base class handles the damage.
		if (hitPoints==1 && hp>0) {
			levelInst().particleSystem.removeEmitterInst(emitterInst);
			emitterInst = null;
		}
		return super.applyDamage(hp, damageSource, damageType, collisionPoint);
	}
	
	@Override
	public boolean iterateByDelta(float delta) {
		if (hitPoints>0) {
			for(Ball ball : levelInst().balls) {
				if (ball.ballState!=Core.BallState.bsInPlay) continue;
				if (ball.stickedObject!=null) continue;
				Vector2 v = getForceVectorForBrick(ball);
				if (M.fabsf(v.x)<1.8f || M.fabsf(v.y)<1.8f) {
					// s is the ball's distance from the brick.
					float s = v.len();
					if (s<1.8f) {
						// The constant factor is 120000 × 0.005 × 0.005 = 3, and the sqrf argument
						// 1 - s/1.8 falls from 1 at the brick's centre to 0 at the 1.8 cutoff; for
						// example, s = 0.9 gives an argument of 0.5.
						v.scl(Util.sqrf(1-s/1.8f)*120000.f*0.005f*0.005f);
						ball.body.applyForceToCenter(v, true);
					}
				}
			}			
		}
		return super.iterateByDelta(delta);
	}
	
	@Override
	public void loadFromData(NSData data, IntRef position) {
		super.loadFromData(data, position);
		// Loaded state can change hitPoints, so the emitter is added or removed to restore the
		// rule that it exists only at one hit point.
		if (hitPoints==1 && emitterInst==null) {
			emitterInst=levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.emitters.get(4), 0, position(P.FP.next()), true, true); 
		} else if (hitPoints!=1 && emitterInst!=null) {
			levelInst().particleSystem.removeEmitterInst(emitterInst);
			emitterInst=null;
		}
	}
}
