/*
 * A 2-hit-point brick whose first 1-point hit starts a timed attack. In projectile mode it fires
 * fireballs along its direction; in beam mode a ray cast callback finds up to two bricks, which
 * are damaged on each firing. The mode comes from the frame count and the direction from the
 * template name. iterateByDelta fires once each time effectTime × effectSpeed crosses an integer,
 * up to six times, then calls finishEffect and damages the cannon itself. saveToData/loadFromData
 * carry the timing fields, and postSaveToData/postLoadFromData carry the beam callback in a later
 * pass.
 */
package com.evvitro.games.brickbreaker.game.core.brick;

import com.badlogic.gdx.math.Vector2;
import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.Core;
import com.evvitro.games.brickbreaker.game.core.Damage;
import com.evvitro.games.brickbreaker.game.core.LevelInst;
import com.evvitro.games.brickbreaker.game.core.projectile.CannonFireBall;
import com.evvitro.games.engine.core.CannonBeamRayCastCallback;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.box2dex.Box2DEx;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.sound.Sound;
import com.evvitro.games.lib.sound.SoundInst;
import com.evvitro.games.lib.util.Util;

public class CannonBrick extends Simple2HPBrick {

	static NSArray<String> breakSounds = new NSArray<String>(new String[] { "Brick-Damage-Special", "" });

	
	/**
	 * Indexes Core.brickDirections and Core.brickAngles: "-L-" gives 0, "-T-" gives 1, "-R-" gives
	 * 2, and any other name gives 3.
	 */
	public int direction;
	public boolean isProjectileBased;
	public boolean hasOverlay;
	/**
	 * In beam mode this is a continuously advancing rotation phase. In projectile mode it is a
	 * glow pulse: positive values rise toward 1, then it turns negative and climbs back to 0.
	 */
	public float overlayIteration;
	public float nextGlowIteration;
	public int effectsLeft;
	public SoundInst effectSoundInst;
	public CannonBeamRayCastCallback cannonRayCastCallback;
	public EmitterInst emitterInst;
	/**
	 * Set after a beam damage tick so that the following frame does not recast the ray.
	 */
	public boolean skipRayCast;
	public float effectTime;
	public float effectSpeed;
	
	@Override
	public CannonBrick initFromData(NSData data, IntRef offset, LevelInst map) {
		super.initFromData(data, offset, map);
		// Fewer than 3 frames means projectile mode, and more than 1 frame means an overlay
		// exists. With 1 frame: projectile, no overlay. With 2 frames: projectile with a glow
		// frame 1. With 3 frames: beam, using frames 1 and 2 in drawEffectWithMatrix.
		this.isProjectileBased = objectTemplate.frameGroupBundle.frameGroups.get(0).frames.count() < 3;
		this.hasOverlay = objectTemplate.frameGroupBundle.frameGroups.get(0).frames.count() > 1;
		this.direction = objectTemplate.name.contains("-L-") ? 0 
				: objectTemplate.name.contains("-T-") ? 1 
				: objectTemplate.name.contains("-R-") ? 2 
				: 3;
		// Firings per second: 3 for projectiles and 1.7 for the beam.
		this.effectSpeed = isProjectileBased ? 3.0f : 1.7f;
		return this;
	}
	
	@Override
	public void postLoad() {
		super.postLoad();
		// Repeats the derivation from initFromData, then resets the attack counters and timers.
		this.isProjectileBased = objectTemplate.frameGroupBundle.frameGroups.get(0).frames.count() < 3;
		this.hasOverlay = objectTemplate.frameGroupBundle.frameGroups.get(0).frames.count() > 1;
		this.direction = objectTemplate.name.contains("-L-") ? 0 
				: objectTemplate.name.contains("-T-") ? 1 
				: objectTemplate.name.contains("-R-") ? 2 
				: 3;
		this.effectSpeed = isProjectileBased ? 3.0f : 1.7f;;
		this.effectsLeft = 6;
		this.nextGlowIteration = 0.2f + 0.2f * Util.randomFloat();
		// Projectile mode starts just below zero, so floor(-0.001 × 3) = -1. The first tick then
		// reaches floor ≥ 0 and fires at once. The beam starts at 0, so its first firing is at
		// 1/1.7 ≈ 0.59 s and its sixth at about 3.53 s.
		this.effectTime = isProjectileBased ? -1.0f/1000.0f : 0.0f;
	}
	
	@Override
	public void destroy() {
		if (!this.isProjectileBased) {
			// The beam callback only exists while a beam effect is running.
			if (this.performingEffect) {
				F.delete(cannonRayCastCallback);
			}
		}
		if (this.emitterInst != null) {
			levelInst().particleSystem.removeEmitterInst(this.emitterInst);
			this.emitterInst = null;
		}
		if (this.effectSoundInst != null) {
			this.effectSoundInst.stopSound();
			this.effectSoundInst = null;
		}
		super.destroy();
	}
	
	@Override
	public void finishEffect() {
		if (performingEffect) {
			performingEffect = false;
			if (this.isProjectileBased) {
				// The projectile finish spawns emitter 2 once and keeps emitter 5 in emitterInst;
				// destroy or a later load removes it.
				levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.emitters.get(2), 0, position(P.FP.next()), true, true);
				emitterInst = levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.emitters.get(5), 0, position(P.FP.next()), true, true);
			} else {
				F.delete(cannonRayCastCallback);
				levelInst().particleSystem.removeEmitterInst(emitterInst);
				emitterInst = null;
				effectSoundInst.stopSound();
				effectSoundInst = null;
			}
		}
		super.finishEffect();
	}
	
	@Override
	public NSArray<String> getBreakSounds() {
		return breakSounds;
	}
	
	@Override
	public boolean	applyDamage(Damage damage, Object sender, Object arg) {
		// Triggers only at 2 hit points, for damage of exactly 1 point, and while no effect is
		// running. Projectile mode only sets the flag here, because all firing happens in
		// iterateByDelta.
		if (hitPoints == 2 && damage.points == 1 && !performingEffect) {
			performingEffect = true;
			if (!this.isProjectileBased) {
				Vector2 beamDirection = P.V2.next(Core.brickDirections[this.direction]);
				// The two bounds are perpendicular to the beam, scaled to ±0.01, and the beam
				// vector reaches 5.25 units along the direction.
				Vector2 leftBound = P.V2.next(beamDirection.y, -beamDirection.x);
				Vector2 rightBound = P.V2.next(-beamDirection.y, beamDirection.x);
				beamDirection.scl(5.25f);
				leftBound.scl(0.01f);
				rightBound.scl(0.01f);
				cannonRayCastCallback = new CannonBeamRayCastCallback(this, leftBound, rightBound, beamDirection);
				emitterInst = levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.emitters.get(5), 0, Util.FloatPointZeroPool(), true, true);
				cannonRayCastCallback.castRay();
				effectSoundInst = levelInst().soundInstHandler.newInstanceOfSound(levelInst().gameData.sounds.soundForKey("CannonBrick-Effect-Tombs"), Sound.SoundPlayType.ptAutoRelease, 1.0f, 1.0f);
				effectSoundInst.playSound();
			}		
		}
		// A hit counts when the superclass reports it, or when an effect is running and the damage
		// is positive.
		return super.applyDamage(damage, sender, arg) || (performingEffect && damage.points>0);
	}
	
	@Override
	public boolean iterateByDelta(float delta) {
		if (hitPoints == 2) {
			if (!this.isProjectileBased) {
				overlayIteration = M.fmodf(overlayIteration + delta, 4.0f*3.0f);
			} else {
				if (hasOverlay) {
					// When the countdown expires it is rearmed to 0.2 plus 0.2 ×
					// Util.randomFloat() and the pulse restarts. The pulse moves at 8 units per
					// second (delta ÷ 0.125), so rising from 0 to 1 takes 0.125 s, and falling
					// back to 0 takes another 0.125 s after the sign flip.
					if (nextGlowIteration != 0.0f && (nextGlowIteration -= delta) <= 0.0f) {
						nextGlowIteration = 0.2f + 0.2f * Util.randomFloat();
						overlayIteration = M.MAX(M.fabsf(overlayIteration), 1.0f/1000.0f);
					}
					if (overlayIteration > 0.0f) {
						overlayIteration += delta/(4.0f/32.0f);
						if (overlayIteration >= 1.0f) {
							overlayIteration = -overlayIteration;
						}
					} else if (overlayIteration < 0.0f) {
						overlayIteration = M.MIN(overlayIteration + delta/(4.0f/32.0f), 0.0f);
					}
				}
			}
		}
		if (performingEffect) {
			float prevEffectTime = effectTime;
			effectTime += delta;
			if (!isProjectileBased) {
				if (skipRayCast) {
					skipRayCast = false;
				} else {
					cannonRayCastCallback.castRay();
				}
			}
			// Fires once per integer crossing. At 3 per second, going from 0.30 s to 0.34 s moves
			// floor(0.9) = 0 to floor(1.02) = 1, so a shot fires.
			if (M.floorf(prevEffectTime * effectSpeed) < M.floorf(effectTime * effectSpeed)) {
				--effectsLeft;
				if (this.isProjectileBased) {
					// The fireball starts 15 units ahead of the brick along its direction, with a
					// velocity of 350 along the same direction.
					levelInst().createdGameObjects.addObject((new CannonFireBall()).initForBrick(this, P.FloatPointMake_P_N(position(P.FP.next()).x + Core.brickDirections[this.direction].x*15.0f, position(P.FP.next()).y + Core.brickDirections[this.direction].y*15.0f), P.FloatPointMake_P_N(Core.brickDirections[this.direction].x*350.0f, Core.brickDirections[this.direction].y*350.0f), levelInst()));
					levelInst().playSound("Paddle-Cannon-FireProjectile");
				} else {
					for (int i = 0; i < 2; ++i) {
						if (cannonRayCastCallback.beamBricks[i] != null) {
							// Each beam brick takes 1 point of fire damage with a chain index one
							// above lastDamage. Its manifold is built at beamPosition, with the
							// normal running from the cannon toward that point.
							cannonRayCastCallback.beamBricks[i].applyDamage(Damage.newWithPoints(1, Enums.DamageSource.dsBrick, Enums.DamageType.dtFire, lastDamage.chainIndex+1, Box2DEx.b2WorldManifoldMake(P.WM.next(), cannonRayCastCallback.beamPosition, P.V2.next(cannonRayCastCallback.beamPosition).sub(worldPosition(P.V2.next()))), Vector2.Zero), this, Box2DEx.getFixtureObject(cannonRayCastCallback.beamFixtures[i]));
						}
					}
					skipRayCast = true;
				}
				// After the sixth firing, the effect is torn down before the self-damage, so the
				// damage cannot restart it.
				if (effectsLeft == 0) {
					finishEffect();
					// All effects spent: the cannon damages itself once more
					super.applyDamage(Damage.newWithPoints(1, lastDamage.source, lastDamage.type, lastDamage.chainIndex, null, Vector2.Zero), this, null);
				}
			}
		}
		return super.iterateByDelta(delta);
	}
	
	static GLKMatrix4 tmp1M4 = new GLKMatrix4();
	static GLKMatrix4 tmp2M4 = new GLKMatrix4();

	@Override
	public void drawWithMatrix(GLKMatrix4 matrix) {
		super.drawWithMatrix(matrix);
		if (hitPoints == 2 && this.isProjectileBased && this.hasOverlay) {
			GLUtil glUtil = levelInst().glUtil;
			// Tint strength follows the glow pulse, starting at 0.85; the plain tint is rebound
			// afterward so later draws are unaffected.
			glUtil.bindFloatColor(levelInst().globalTint, 0.85f + 0.15f * M.fabsf(overlayIteration));
			frameGroupInst.frameGroup.frames.get(1).draw();
			glUtil.bindFloatColor(levelInst().globalTint);
		}
	}
	
	@Override
	public void drawEffectWithMatrix(GLKMatrix4 matrix) {
		if (hitPoints == 2 && !this.isProjectileBased) {
			GLUtil glUtil = levelInst().glUtil;
			
			// applyMatrix
			GLKMatrix4 m = tmp2M4.set(matrix);
			super.applyMatrix(m);
			
			
			GLKMatrix4 tmpM4;			
			// Frame 1 turns by overlayIteration quarter turns and is drawn at two thirds scale.
			glUtil.bind2DMatrix(GLUtil.GLKMatrix4Scale2Self(GLKit.GLKMatrix4RotateZ(P.M4_bind1, m, overlayIteration * 1.5707964f), 2.0f/3.0f));			
			frameGroupInst.frameGroup.frames.get(1).draw();
			
			if (performingEffect) {
				tmpM4 = GLKit.GLKMatrix4RotateZ(tmp1M4, m, Core.brickAngles[this.direction]);
				// Frame 2 is stretched along the cannon angle by beamLength. The emitter is drawn
				// translated by -beamLength along that same rotated axis.
				glUtil.bind2DMatrix(GLKit.GLKMatrix4Scale(P.M4_bind1, tmpM4, cannonRayCastCallback.beamLength, 1.0f, 1.0f));		
				frameGroupInst.frameGroup.frames.get(2).draw();
				GLKMatrix4 glowM4 = GLKit.GLKMatrix4RotateZ(P.M4_bind1, tmpM4, -overlayIteration * 6.2831855f/3.0f);
				glUtil.bind2DMatrix(GLUtil.GLKMatrix4Scale2Self(glowM4, 3.0f/5.0f));
				frameGroupInst.frameGroup.frames.get(1).draw();
				tmpM4 = GLKit.GLKMatrix4Translate(tmp1M4, tmpM4, -cannonRayCastCallback.beamLength, 0.0f, 0.0f);
				emitterInst.drawWithMatrix(tmpM4, levelInst().globalTint);
				glUtil.bindFloatColor(levelInst().globalTint);
			}
			
		}
	}

	@Override
	public void loadFromData(NSData data, IntRef offset) {
		super.loadFromData(data, offset);
		// Reads the five fields in the same order saveToData appends them, after the superclass
		// data.
		overlayIteration = data.getBytes(overlayIteration, offset, F.sizeof(overlayIteration));
		nextGlowIteration = data.getBytes(nextGlowIteration, offset, F.sizeof(nextGlowIteration));
		effectsLeft = data.getBytes(effectsLeft, offset, F.sizeof(effectsLeft));
		effectTime = data.getBytes(effectTime, offset, F.sizeof(effectTime));
		skipRayCast = data.getBytes(skipRayCast, offset, F.sizeof(skipRayCast));
		// Rebuilds emitters that are not saved. A projectile cannon keeps emitter 5 exactly when
		// it is at 1 hit point. A running beam gets its emitter back and an effect sound that is
		// started and then left paused.
		if (this.isProjectileBased) {
			if (hitPoints == 1 && emitterInst==null) {
				emitterInst = levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.emitters.get(5), 0, position(P.FP.next()), true, true);
			} else if (hitPoints != 1 && emitterInst!=null) {
				levelInst().particleSystem.removeEmitterInst(emitterInst);
				emitterInst = null;
			}
		} else {
			if (performingEffect && emitterInst==null) {
				emitterInst = levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.emitters.get(5), 0, Util.FloatPointZeroPool(), true, true);
				effectSoundInst = levelInst().soundInstHandler.newInstanceOfSound(levelInst().gameData.sounds.soundForKey("CannonBrick-Effect-Tombs"), Sound.SoundPlayType.ptAutoRelease, 1.0f, 1.0f);
				effectSoundInst.playSound();
				effectSoundInst.pauseSound();
			} else if (!performingEffect && emitterInst!=null) {
				levelInst().particleSystem.removeEmitterInst(emitterInst);
				emitterInst = null;
				effectSoundInst.stopSound();
				effectSoundInst = null;
			}
		}
	}
	
	@Override
	public void saveToData(NSMutableData data) {
		super.saveToData(data);		
		data.appendBytes(overlayIteration, F.sizeof(overlayIteration));
		data.appendBytes(nextGlowIteration, F.sizeof(nextGlowIteration));
		data.appendBytes(effectsLeft, F.sizeof(effectsLeft));
		data.appendBytes(effectTime, F.sizeof(effectTime));
		data.appendBytes(skipRayCast, F.sizeof(skipRayCast));
	}

	/**
	 * Restores the beam ray cast callback of a running beam effect.
	 */
	@Override
	public void postLoadFromData(NSData data, IntRef offset) {
		if (!this.isProjectileBased) {
			if (performingEffect) {
				// Reads the callback from the position where postSaveToData wrote it, so the two
				// passes must stay in step.
				cannonRayCastCallback = new CannonBeamRayCastCallback(this, data, offset);
			}
		}
	}
	
	@Override
	public void postSaveToData(NSMutableData data) {
		if (!this.isProjectileBased) {
			if (performingEffect) {
				cannonRayCastCallback.saveToData(data);
			}
		}
	}

}
