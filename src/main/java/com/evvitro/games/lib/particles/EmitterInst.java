/*
 * Runs one placed copy of an Emitter inside a ParticleSystem. initFromEmitter copies the emitter's
 * settings and resets the timers; emitAndIterateByDelta then advances time each step and returns
 * how many particles to spawn, and update recomputes the fade ramp. Whether the instance is active
 * is mirrored in the system's activeEmitters list and its particlesDestroyedEventNeedCount, and
 * setActive and setDelegate keep both in step. Particle queries, pregeneration and drawing are
 * passed on to particleSystem. A remainingTime of -1 marks a timed run that has ended, and 0 marks
 * a permanent emitter.
 */
package com.evvitro.games.lib.particles;

import com.evvitro.games.Enums;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.glutil.GLKMatrix4List;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.texture.FrameGroup;
import com.evvitro.games.lib.util.FloatColor;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.FloatRect;
import com.evvitro.games.lib.util.Util;

public class EmitterInst {
    /**
     * Static scratch point shared by all instances; position() writes the source object's position
     * into it, so the value only holds until the next call.
     */
    static FloatPoint tmpFP1 = P.floatPointPWP.next();
    
    public ParticleSystem particleSystem;
    public Emitter emitter;
    public FrameGroup particleFrameGroup;
    public int particleLayer;
    public FloatRect viewRect = P.floatRectPWP.next();
    public FloatPoint emissionRate = P.floatPointPWP.next();      // From the emitter
    /**
     * Holds the placed position plus emissionAreaOffset; the source object's position is added
     * only when position() is read.
     */
    private FloatPoint position = P.floatPointPWP.next();
    public FloatPoint velocity = P.floatPointPWP.next();
    
    public PositionedObject sourceObject;
    public PositionedObject targetObject;
    
    public boolean relativeParticlePosition;
    
    public FloatPoint emissionAreaScale = P.floatPointPWP.next();
    public FloatPoint emissionVelocityScale = P.floatPointPWP.next();
    public FloatPoint emissionVector = P.floatPointPWP.next();
    public FloatPoint particleForceVector = P.floatPointPWP.next();
    public float rotation;
    /**
     * Kept private so that only setAngle can change it, which also updates the sine, the cosine
     * and the rotated force vector.
     */
    private float angle;
    public float sinAngle;
    public float cosAngle;
    
    public int newParticleCount;
    public FloatColor particleTint = P.floatColorPWP.next();
    public float particleScale;
    public float particleMultiplier;
    public float alpha;
    
    /**
     * Starts at 1 and only ever takes positive values, so the ratio in setIntensity never divides
     * by zero.
     */
    private float intensity;
    private float emissionIntensity;
    
    public float fade;
    public float iteration;
    /**
     * Time still to skip; emitAndIterateByDelta uses up the delta on this before any emission
     * happens.
     */
    public float pauseIteration;
    
    // Computed values
    public float elapsedTime;                           
    /**
     * Greater than 0 means seconds left in a timed run, 0 means permanent and -1 means the run has
     * ended.
     */
    public float remainingTime;
    public float timeSinceLastEmission;
    /**
     * Interval still to wait in variance mode; it starts at 0, so the first step with variance
     * emits at once.
     */
    public float emissionTimeLeft;
    public boolean particlesDestroyedEventNeeded;
    
    private Object delegate;
    private boolean active;
    
    public GLKMatrix4List preParticleCopyMatrices;
    public GLKMatrix4List postParticleCopyMatrices;
    public boolean usePreParticleCopyMatricesOnly;
    public boolean usePostParticleCopyMatricesOnly;
    
    /**
     * Returns null for a null emitter, otherwise this. The emitter must be assigned before
     * setAngle runs, because setAngle reads emitter.particleForceVector. The instance starts
     * inactive and is not added to any system list here.
     */
    public EmitterInst initFromEmitter(final Emitter anEmitter, final int layerOffset, final FloatPoint pos, boolean posRelative, final FloatRect vRect, ParticleSystem aSystem) {
        if (anEmitter == null) {
            return null;
        }

        this.particleSystem = aSystem;
        this.emitter = anEmitter;
        // With relative positioning the view rect is moved into emitter space: for pos (10, 20)
        // the rect is offset by (-10, -20).
        this.viewRect.set(posRelative ? Util.FloatRectOffset(vRect, -pos.x, -pos.y) : vRect); 

        this.emissionRate.x = emitter.emissionRate.x * Util.lerp(emitter.emissionRateMPM, 1.0f, this.particleSystem.globalEmissionRateMultiplier);
        this.emissionRate.y = emitter.emissionRate.y;
        this.particleMultiplier = emitter.particleMultiplier * Util.lerp(emitter.particleMultiplierMPM, 1.0f, this.particleSystem.globalEmissionRateMultiplier);
        // Example: an emitter layer of 2 with layerOffset 3 draws its particles on layer 5.
        this.particleLayer = anEmitter.particleLayer + layerOffset;
        this.particleFrameGroup = anEmitter.particleFrameGroup;
        this.particleTint.set(anEmitter.particleTint);
        
        this.position.set(pos); 
        this.position.x += emitter.emissionAreaOffset.x;
        this.position.y += emitter.emissionAreaOffset.y; 

        this.setAngle(0.0f);
        
        // Imploding movement types always use absolute particle positions, even when posRelative
        // is requested.
        this.relativeParticlePosition = (posRelative) && !emitter.particleMovementTypeIsImploding;

        this.emissionAreaScale.set(1.0f, 1.0f);
        this.emissionVelocityScale.set(1.0f, 1.0f);
        this.particleScale = 1.0f;
        this.emissionVector.set(anEmitter.emissionVector);
        this.particleForceVector.set(anEmitter.particleForceVector);
        
        this.intensity = 1.0f;
        this.emissionIntensity = 1.0f;
        
        this.fade = 1.0f;            // Fade multiplier
        this.alpha = 1.0f;
        this.iteration = 0.0f;
        this.elapsedTime = 0.0f;
        // A lifetime of 0 copies through as remainingTime 0, which emitAndIterateByDelta treats as
        // a permanent emitter.
        this.remainingTime = emitter.emitterLifeTime;
        this.timeSinceLastEmission = 0.0f;
        this.emissionTimeLeft = 0.0f;
        
        preParticleCopyMatrices = new GLKMatrix4List().init();
        postParticleCopyMatrices = new GLKMatrix4List().init();
        
        active = false;
        // Sets the starting fade: with a non-zero fade-in time and elapsedTime 0 the fade becomes
        // 0.
        this.update();
        return this;
    }
    
    /**
     * Writes into p and returns it. Example: a stored position of (5, 0) with a source object at
     * (100, 50) gives (105, 50).
     */
    public FloatPoint position(FloatPoint p) {
        FloatPoint retVal = p.set(position);
        if (sourceObject != null) {
            FloatPoint sop = sourceObject.position(tmpFP1);
            retVal.x += sop.x;
            retVal.y += sop.y;
        }
        return retVal;
    }
    
    public void setPosition(final FloatPoint p) {
        this.setPosition(p.x, p.y);
    }
    
    /**
     * Ignored while a source object is set. Otherwise it adds emissionAreaOffset, just as
     * initFromEmitter does.
     */
    public void setPosition(final float x, final float y) {
        if (sourceObject==null) {
            this.position.set(x, y);
            this.position.x += emitter.emissionAreaOffset.x;
            this.position.y += emitter.emissionAreaOffset.y;
        }
    }
    
    /**
     * Always starts from the emitter's unrotated force vector, so repeated calls do not build up
     * rotation. Example: at angle π/2, cos is 0 and sin is 1, so a force of (0, -1) becomes (-1,
     * 0).
     */
    public void setAngle(float anAngle) {
        this.angle = anAngle;
        this.cosAngle = M.cosf(anAngle);
        this.sinAngle = M.sinf(this.angle);
        
        this.particleForceVector.set(emitter.particleForceVector);
        if (!emitter.particleForceAbsolute) {
            this.particleForceVector.set(this.cosAngle*this.particleForceVector.x + this.sinAngle*this.particleForceVector.y, -this.sinAngle*this.particleForceVector.x + this.cosAngle*this.particleForceVector.y);
        }
    }
    
    /**
     * Values of zero or below are ignored. Owned particles get the ratio of the new value to the
     * old one: going from 1 to 2 applies 2, and going back from 2 to 1 applies 0.5.
     */
    public void setIntensity(float anIntensity) {
        if (anIntensity > 0.0f) {
            if (emitter.emitterOwnsParticles) {
                for (Particle p: this.particleSystem.particlesOfEmitterInst(this)) {
                    p.applyIntensityDelta(anIntensity / intensity);
                }
            }        
            intensity = anIntensity;
        }
    }
    
    /**
     * Negative values are ignored. The emission interval is the emitter's scaled rate divided by
     * the intensity, so 2 halves the interval. A value of 0 sets the rate to 0, which stops
     * emission in emitAndIterateByDelta.
     */
    public void setEmissionIntensity(float anIntensity) {
        if (anIntensity >= 0.0f) {
            emissionIntensity = anIntensity;
            emissionRate.x = (emissionIntensity != 0.0f) ? ((emitter.emissionRate.x * Util.lerp(emitter.emissionRateMPM, 1.0f, particleSystem.globalEmissionRateMultiplier)) / emissionIntensity) : 0.0f;
        }
    }
    
    /**
     * The counter is decremented before the swap and incremented after it, and only while the
     * instance is active, so particlesDestroyedEventNeedCount counts each active instance that
     * needs destruction events exactly once.
     */
    public void setDelegate(EmitterInstDelegate aDelegate) {
        if (delegate != aDelegate) {
            if (active && particlesDestroyedEventNeeded) {
                this.particleSystem.particlesDestroyedEventNeedCount--;                                   // One less emitter needs events
            }

            delegate = aDelegate;
            particlesDestroyedEventNeeded = (delegate != null && aDelegate instanceof EmitterInstDestructionDelegate);

            if (active && particlesDestroyedEventNeeded) {
                this.particleSystem.particlesDestroyedEventNeedCount++;                           // One more emitter needs events
            }
        }
    }
    
    /**
     * Returns the resulting state. Deactivating removes the instance from activeEmitters and drops
     * its event count. Activating re-adds it, and deactivating an instance whose run has ended
     * asks the system to remove it.
     */
    public boolean setActive(boolean aBool) {
        if (active != aBool) {
            if (active) {
                if (particlesDestroyedEventNeeded) {
                    this.particleSystem.particlesDestroyedEventNeedCount--;                               // One less emitter needs events
                }
                this.particleSystem.activeEmitters.removeObject(this);
            }

            active = aBool;

            if (active) {
                // Restarts the timers only for a timed emitter whose run has ended; a permanent
                // emitter or a run still in progress keeps its timers.
                if (remainingTime == -1.0f && emitter.emitterLifeTime != 0.0f) {
                    iteration = 0.0f;
                    elapsedTime = 0.0f;
                    remainingTime = emitter.emitterLifeTime;
                    timeSinceLastEmission = 0.0f;
                    emissionTimeLeft = 0.0f;
                }
                this.particleSystem.activeEmitters.addObject(this);
                if (particlesDestroyedEventNeeded) this.particleSystem.particlesDestroyedEventNeedCount++;               // One more emitter needs events
            } else {
                if (remainingTime == -1.0f) {
                    this.particleSystem.removeEmitterInst(this);
                }
            }
        }
        
        return active;
    }
    
    /**
     * Uses the stored position field, which does not include the source object's offset.
     */
    public void setEmissionVectorDirectionToTargetObject() {
        if (this.targetObject != null) {
            FloatPoint fp = targetObject.position(P.FP_tmp_1);
            Util.FloatPointMakeNormal(this.emissionVector, (fp.x - position.x), (fp.y - position.y));
        }
    }
    
    /**
     * elapsedTime is derived so the fade ramps stay consistent. Example: lifetime 10 and aTime 4
     * give an elapsedTime of 6.
     */
    public void setEmissionTime(float aTime) {
        this.remainingTime = aTime;
        this.elapsedTime = emitter.emitterLifeTime - this.remainingTime;
    }
    
    /**
     * Example without variance: 5 particles at an interval of 0.2 give remainingTime 1.02, and
     * 1.02 / 0.2 = 5.1 truncates to 5 emissions before the run ends; particleMultiplier still
     * multiplies each of them.
     */
    public void setTotalParticlesToEmit(int aAmount) {
        this.remainingTime = ((float)aAmount+0.1f)*emissionRate.x;
        this.elapsedTime = emitter.emitterLifeTime - this.remainingTime;
    }
    
    public int particleCount() {
        return this.particleSystem.particleCountForEmitterInst(this);
    }
    
    public void pregenerateParticles() {
        this.particleSystem.pregenerateParticlesForEmitterInst(this);
    }
    
    /**
     * Resets the wait to a full interval after pregeneration, carrying aTime over as time already
     * spent.
     */
    public void particlesPregeneratedWithTimeLeft(float aTime) {
        this.timeSinceLastEmission = aTime;
        emissionTimeLeft = emissionRate.x;
    }
    
    /**
     * Skipped once a run has ended, so the last fade stays. Example: with a fade-in of 2, elapsed
     * 0.5 gives 0.25; with a fade-out of 1, remaining 0.25 gives 0.25.
     */
    public void update() {
        if (remainingTime >= 0.0f) {
            if (elapsedTime < emitter.emitterFadeInTime) {
                this.fade = elapsedTime / emitter.emitterFadeInTime;
            } else if (remainingTime < emitter.emitterFadeOutTime) {
                this.fade = remainingTime / emitter.emitterFadeOutTime;
            } else {
                this.fade = 1.0f;
            }
        }
    }
    
    /**
     * Returns how many particles to spawn for this step, after the pause has used its share of
     * aDelta.
     */
    public int emitAndIterateByDelta(float aDelta) {
        if (pauseIteration > 0.0f) {
            pauseIteration -= aDelta;
            if (pauseIteration >= 0.0f) {
                return 0;
            } else {
                // Only the part of aDelta that goes past the pause is used: a pause of 0.3 with a
                // delta of 0.5 leaves 0.2.
                aDelta = 0.0f - pauseIteration;
                pauseIteration = 0.0f;
            }
        }

        // A run that has ended, a rate of 0, a multiplier of 0 or looping in view each lead to
        // returning 0 with no time advanced.
        if (remainingTime >= 0.0f && emissionRate.x != 0.0f && particleMultiplier != 0.0f && (!emitter.particlesLoopingInView))  {
            iteration += aDelta;
            
            if (remainingTime > 0.0) {                                                                      // A non-permanent emitter
                if (remainingTime > aDelta) {
                    timeSinceLastEmission += aDelta;
                    elapsedTime += aDelta;
                    remainingTime -= aDelta;
                } else {
                    // In the final step only the time that was left counts toward emission, and
                    // the run is then marked as ended with -1.
                    timeSinceLastEmission += remainingTime;
                    elapsedTime = -1.0f;
                    remainingTime = -1.0f;
                }
            } else {                                                                                        // A permanent emitter
                timeSinceLastEmission += aDelta;
                elapsedTime += aDelta;
            }

            float particlesToEmit = 0;
            if (emissionRate.y > 0.0f) {                                                                    // Check for variance
                // Each emission draws its next interval as x times (1 plus y times a signed random
                // value), so several particles can come due within one delta.
                while (timeSinceLastEmission >= emissionTimeLeft) {
                    timeSinceLastEmission -= emissionTimeLeft;
                    emissionTimeLeft = emissionRate.x * (1.0f + emissionRate.y * Util.randomSignedFloat());
                    particlesToEmit++;
                }
            } else {
                // Without variance the count keeps its fraction, but only whole intervals are
                // taken off. Example: 0.5 s at an interval of 0.2 gives 2.5, takes off 0.4 and
                // leaves 0.1 of time.
                particlesToEmit = (timeSinceLastEmission / emissionRate.x);
                timeSinceLastEmission -= M.truncf(particlesToEmit)*emissionRate.x;
            }

            if (remainingTime == -1.0f) {
                // Sets the field directly rather than calling setActive.
                active = false;
            }

            this.update();

            // The delegate is called once in each step that advances time, after the fade has been
            // updated.
            if (delegate != null && delegate instanceof EmitterInstDelegate) {
                ((EmitterInstDelegate)delegate).updateEmitterInst(this);
            }
            
            // Truncated after multiplying, so in the example above 2.5 particles times a
            // multiplier of 2 returns 5.
            return (int)M.truncf(particlesToEmit * particleMultiplier);
        } else {
            return 0;
        }
    }
    
    public void drawWithMatrix(final GLKMatrix4 aMatrix) {
        this.particleSystem.drawForEmitterInst(this, aMatrix);
    }
    
    public void drawWithMatrix(final GLKMatrix4 aMatrix, final FloatColor c) {
        this.particleSystem.drawForEmitterInst(this, aMatrix, c);
    }
    
    public void drawWithMatrix(final GLKMatrix4 aMatrix, final FloatColor color, final float fade) {
        // The colour is first faded by the given fade factor through GLUtil.fadeFloatColor, then
        // passed to the system's draw.
        this.particleSystem.drawForEmitterInst(this, aMatrix, GLUtil.fadeFloatColor(P.FC.next(), color, fade));
    }
    
    public void drawUsingAddWithMatrix(final GLKMatrix4 aMatrix) {
        GLUtil gu = GLUtil.sharedUtil();
        // Additive blending is pushed just for this draw, and the pop afterwards restores the
        // blend mode that was in use before.
        gu.pushBlendMode(Enums.BlendMode.bmAdd);
        this.particleSystem.drawForEmitterInst(this, aMatrix);
        gu.popBlendMode();
    }
    
    public void drawUsingAddWithMatrix(final GLKMatrix4 aMatrix, final FloatColor c) {
        GLUtil gu = GLUtil.sharedUtil();
        gu.pushBlendMode(Enums.BlendMode.bmAdd);
        this.particleSystem.drawForEmitterInst(this, aMatrix, c);
        gu.popBlendMode();
    }
    
    public void drawUsingAddWithMatrix(final GLKMatrix4 aMatrix, final FloatColor color, final float fade) {
        GLUtil gu = GLUtil.sharedUtil();
        gu.pushBlendMode(Enums.BlendMode.bmAdd);
        this.particleSystem.drawForEmitterInst(this, aMatrix, GLUtil.fadeFloatColor(P.FC.next(), color, fade));
        gu.popBlendMode();
    }

    public float intensity() {
        return intensity;
    }   

    public float emissionIntensity() {
        return emissionIntensity;
    }
    
    public float angle() {
        return angle;
    }
    
    public Object delegate() {
        return this.delegate;
    }
    
    public boolean active() {
        return this.active;
    }
}
