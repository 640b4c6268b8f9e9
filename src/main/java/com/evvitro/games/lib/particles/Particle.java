/*
 * Simulates and draws one particle of an emitter instance. initForEmitterInst picks a spawn point
 * in the emission area, an initial velocity, scale range, rotation and lifetime, can fast-forward
 * to a given phase, and ends by calling update. iterateByDelta then advances time, velocity,
 * position and rotation on each step and calls update again. update either wraps looping particles
 * into the view rectangle or derives scale and fade from the in and out transitions. The draw
 * methods combine the particle's transformation and tint, let an EmitterInstDelegate adjust both,
 * and repeat the frame once for each pre and post copy matrix.
 */
package com.evvitro.games.lib.particles;

import com.evvitro.games.engine.app.STAppConfig;
import com.evvitro.games.engine.core.FloatRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.glutil.SimpleTransformation;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.texture.FrameGroupInst;
import com.evvitro.games.lib.util.FloatColor;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.FloatRect;
import com.evvitro.games.lib.util.UsageTracker;
import com.evvitro.games.lib.util.Util;

public class Particle
{
    /**
     * Created lazily by the first constructor call while usage collection is on, then counts every
     * construction; shared by all particles.
     */
    static UsageTracker usageTracker = null;
    
    public Particle()
    {
        if (STAppConfig.COLLECT_USAGE)
        {
            if (usageTracker == null)
            {
                usageTracker = new UsageTracker("Particle");
            }
            usageTracker.registerNew();
        }
        // The constructor only allocates storage; every value is assigned by initForEmitterInst.
        this.tint = P.floatColorPWP.next();
        this.location = new SimpleTransformation();
        this.velocityVector = P.floatPointPWP.next();
        this.bubbleOffset = P.floatPointPWP.next();
        this.scaleRange = P.floatPointPWP.next();
    }
    
    /**
     * Replaces the frame animation with a fresh FrameGroupInst that has no frame group yet, so
     * each initForEmitterInst starts from a clean animation.
     */
    public Particle init()
    {
        this.frameGroupInst = new FrameGroupInst().initFromFrameGroup(null);
        return this;
    }
    /**
     * Sets the particle up as if it were spawned a fraction phase into its lifetime, where 0 means
     * just born. update runs at the end, so scale and fade are valid before the first step.
     */
    public Particle initForEmitterInst(EmitterInst emitterInst, float phase)
    {
        this.init();
        this.emitterInst = emitterInst;
        this.emitter = emitterInst.emitter;
        this.targetObject = this.emitterInst.targetObject;
        
        this.frameGroupInst.setFrameGroup(this.emitterInst.particleFrameGroup, phase);
        
        this.tint.set(this.emitterInst.particleTint);
        // Random lifetime between particleLifeTime.x and .y, in the same units as the deltas later
        // passed to iterateByDelta.
        this.lifeTime = this.emitter.particleLifeTime.x + Util.randomFloat() * (this.emitter.particleLifeTime.y - this.emitter.particleLifeTime.x);
        // time is the fraction of lifetime elapsed; looping particles start at 2 plus phase, so
        // their time begins past 1.0, the value iterateByDelta treats as finished.
        this.time = (this.emitter.particlesLoopingInView ? 2.0f : 0.0f) + phase;
        this.layer = this.emitterInst.particleLayer;
        
        // Half-extents of the emission area: the spawn positions below run from minus to plus
        // these values on each axis.
        FloatPoint emissionAreaSize = P.FP.next(this.emitter.emissionAreaSize.x * this.emitterInst.emissionAreaScale.x, this.emitter.emissionAreaSize.y * this.emitterInst.emissionAreaScale.y);
        // u scales the spread speed; fixed-distance imploding without a target uses 1, so every
        // particle gets the full spread.
        float u = (this.targetObject == null && this.emitter.particleMovementType == Particles.ParticleMovementType.pmImplodingFixedDist)? 1.0f : Util.randomFloat();
        float a;
        if (this.emitter.emissionAreaType == Particles.EmissionAreaType.atCircleArc)
        {
            // For an arc the angle is emissionAreaRotation shifted by a random amount scaled by
            // emissionAreaSize.y, minus a quarter turn; other areas pick any angle in a full turn.
            a = this.emitter.emissionAreaRotation + this.emitter.emissionAreaSize.y * Util.randomSignedFloat() - 1.5707964f;
        }
        else
        {
            a = Util.randomFloat() * 6.2831855f;
        }
        float ca = M.cosf(a);
        float sa = M.sinf(a);
        float ls;
        FloatPoint ne;
        switch (this.emitter.emissionAreaType)
        {
            case atRectangle:
            case atRectangleBorder:
                // Filled rectangles draw a random fraction of the half-extents; borders always use
                // the full edge.
                ls = (this.emitter.emissionAreaType == Particles.EmissionAreaType.atRectangle) ? Util.randomFloat() : 1.0f;
                ne = P.FP.next(ca, sa);
                // Only imploding emitters place the point in the direction of angle a; others draw
                // a second, independent direction, so position and spread velocity are
                // uncorrelated.
                if (!this.emitter.particleMovementTypeIsImploding)
                {
                    Util.FloatPointMakePolarNormal(ne, Util.randomFloat() * 6.2831855f);
                }
                this.location.position.set(emissionAreaSize.x * ls, emissionAreaSize.y * ls);
                // Projects direction ne onto the rectangle edge: the dominant axis gets its full
                // signed extent and the other axis is scaled by the ratio. Example: half-extents
                // (10, 4), ls 1 and ne (0.6, 0.8) give y = 4 and x = 10 * 0.6 / 0.8 = 7.5.
                if (ne.x*ne.x < ne.y*ne.y)
                {
                    this.location.position.x *= ne.x / M.fabsf(ne.y);
                    this.location.position.y *= (float)M.signf(ne.y);
                }
                else
                {
                    this.location.position.x *= (float)M.signf(ne.x);
                    this.location.position.y *= ne.y / M.fabsf(ne.x);
                }
                // Rotates the point about the area centre; ca and sa are overwritten here, so the
                // spread and force terms below use this rotation's cosine and sine instead of
                // those of a.
                if (this.emitter.emissionAreaRotation != 0.0f)
                {
                    ca = M.cosf(this.emitter.emissionAreaRotation);
                    sa = M.sinf(this.emitter.emissionAreaRotation);
                    float emitX = this.location.position.x;
                    this.location.position.x = ca * emitX - sa * this.location.position.y;
                    this.location.position.y = sa * emitX + ca * this.location.position.y;
                }
                break;
            case atEllipse:
            case atEllipseBorder:
                ls = (this.emitter.emissionAreaType == Particles.EmissionAreaType.atEllipse) ? Util.randomFloat() : 1.0f;
                this.location.position.set(emissionAreaSize.x * ls * ca, emissionAreaSize.y * ls * sa);
                break;
            case atCircleArc:
                ls = emissionAreaSize.x;
                this.location.position.set(ls * ca, ls * sa);
                break;
            case atCircularRing:
                // Ring radius is the inner radius x plus a random part of width y, both taken from
                // the emitter's size without the instance scale.
                ls = this.emitter.emissionAreaSize.x + this.emitter.emissionAreaSize.y * Util.randomFloat();
                this.location.position.set(ls * ca, ls * sa);
                break;
            default:
                break;
        }
        FloatPoint emissionVector = tmp1FP;
        // With a target, the particle is launched along the unit vector from its spawn point to
        // the target; the instance position is added first unless particle positions stay relative
        // to the instance.
        if (this.targetObject != null) {
            FloatPoint targetPos = this.targetObject.position(tmp2FP);
            emissionVector.set(this.emitterInst.relativeParticlePosition ? Util.FloatPointMakeNormal(P.FP.next(), targetPos.x - this.location.position.x, targetPos.y - this.location.position.y) : Util.FloatPointMakeNormal(P.FP.next(), targetPos.x - (emitterInst.position(P.FP.next()).x + this.location.position.x), targetPos.y - (emitterInst.position(P.FP.next()).y + this.location.position.y)));
        }
        else {
            emissionVector.set(emitterInst.emissionVector);
        }
        
        // Per axis: instance velocity, plus the emission direction times emissionVectorSize and
        // the spread along angle a times u, with that sum scaled by emissionVelocityScale and the
        // instance intensity.
        velocityVector.set(emitterInst.velocity.x + (emissionVector.x * emitter.emissionVectorSize + emitter.emissionSpread.x * u * ca) * emitterInst.emissionVelocityScale.x * emitterInst.intensity(), emitterInst.velocity.y + (emissionVector.y * emitter.emissionVectorSize + emitter.emissionSpread.y * u * sa) * emitterInst.emissionVelocityScale.y * emitterInst.intensity());
        if (this.emitterInst.angle()!= 0.0f)
        {
            this.location.position.x += this.emitter.emissionAreaOffset.x;
            this.location.position.y += this.emitter.emissionAreaOffset.y;
            // Rotates the spawn point by the instance angle about the emitter's anchor: the offset
            // is added before the rotation and taken off after it.
            this.location.position.set(this.emitterInst.cosAngle * this.location.position.x - this.emitterInst.sinAngle * this.location.position.y, this.emitterInst.sinAngle * this.location.position.x  + this.emitterInst.cosAngle * this.location.position.y);
            this.location.position.x -= this.emitter.emissionAreaOffset.x;
            this.location.position.y -= this.emitter.emissionAreaOffset.y;
            // Velocity turns by the same angle, without the offset, since it is a direction.
            velocityVector.set(this.emitterInst.cosAngle * velocityVector.x  - this.emitterInst.sinAngle * velocityVector.y, this.emitterInst.sinAngle * velocityVector.x + this.emitterInst.cosAngle * velocityVector.y);
        }
        if (this.emitter.particleMovementType == Particles.ParticleMovementType.pmBubble)
        {
            // Swing amplitude and speed are each a minimum plus a random share of a spread; the
            // amplitude also scales with the mean of the two velocity scale factors.
            this.bubbleSwingOffset = (this.emitter.particleBubbleSwingOffset.x + Util.randomFloat() * this.emitter.particleBubbleSwingOffset.y) * (this.emitterInst.emissionVelocityScale.x + this.emitterInst.emissionVelocityScale.y) * 0.5f;
            this.bubbleSwingSpeed = this.emitter.particleBubbleSwingSpeed.x + Util.randomFloat() * this.emitter.particleBubbleSwingSpeed.y;
        }
        if (this.targetObject == null && this.emitter.particleMovementTypeIsImploding)
        {
            // Without a target, the imploding force is proportional to this particle's spread
            // speed relative to emissionSpreadMaxRadius, signed by the x of the instance force
            // vector, and scaled by u for variable distance; otherwise the force size is scaled by
            // the mean velocity scale.
            this.forceVectorSize = M.signf(this.emitterInst.particleForceVector.x) * M.hypotf(this.emitter.emissionSpread.x * ca, this.emitter.emissionSpread.y * sa) / this.emitter.emissionSpreadMaxRadius * this.emitter.particleForceVectorSize * ((this.emitter.particleMovementType != Particles.ParticleMovementType.pmImplodingVarDist)? 1.0f : u);
        }
        else
        {
            this.forceVectorSize = this.emitter.particleForceVectorSize * (this.emitterInst.emissionVelocityScale.x + this.emitterInst.emissionVelocityScale.y) * 0.5f;
        }
        if (phase != 0.0f)
        {
            // advance the particle by the time already elapsed at the given phase
            u = phase * this.lifeTime;
            // Imploding particles move under constant acceleration for u elapsed units: position
            // gains (v + a * u / 2) * u and velocity gains a * u. Example: phase 0.5 and lifeTime
            // 2 give u = 1, so position gains v + a / 2.
            if (this.emitter.particleMovementTypeIsImploding)
            {
                float travelDelta = 0.5f * u;
                FloatPoint normForceVect;
                
                // With a zero-size area the force opposes the initial velocity; otherwise it
                // points from the spawn point to the instance position.
                if (this.emitter.emissionAreaSize.x == 0 && this.emitter.emissionAreaSize.y == 0)
                {
                    normForceVect = P.FP.next();
                    normForceVect = Util.FloatPointMakeNormal(normForceVect, -velocityVector.x, -velocityVector.y);
                }
                else
                {
                    normForceVect = P.FP.next();
                    normForceVect = Util.FloatPointMakeNormal(normForceVect, this.emitterInst.position(P.FP.next()).x - this.location.position.x, this.emitterInst.position(P.FP.next()).y - this.location.position.y);
                }
                normForceVect.x *= this.forceVectorSize;
                normForceVect.y *= this.forceVectorSize;
                this.location.position.x += (velocityVector.x + normForceVect.x * travelDelta) * u;
                this.location.position.y += (velocityVector.y + normForceVect.y * travelDelta) * u;
                velocityVector.x += normForceVect.x * u;
                velocityVector.y += normForceVect.y * u;
            }
            else
            {
                // Non-imploding particles skip the force term when fast-forwarded and just move in
                // a straight line.
                this.location.position.x += velocityVector.x * u;
                this.location.position.y += velocityVector.y * u;
            }
        }
        // Positions so far are relative to the instance; they become absolute here unless the
        // instance keeps them relative, in which case getTransformation adds the position at draw
        // time.
        if (!this.emitterInst.relativeParticlePosition)
        {
            this.location.position.x += emitterInst.position(P.FP.next()).x;
            this.location.position.y += emitterInst.position(P.FP.next()).y;
        }
        // scaleRange.y first holds a random base scale; then x becomes the in/out scale and y the
        // full scale. Example: base 2 and particleInOutScaleRange (0.5, 1.5) give scaleRange (1,
        // 3).
        this.scaleRange.y = (this.emitter.particleScaleMin + Util.randomFloat() * this.emitter.particleScaleSpread) * this.emitterInst.particleScale;
        this.scaleRange.x = this.emitter.particleInOutScaleRange.x * this.scaleRange.y;
        this.scaleRange.y = this.scaleRange.y * this.emitter.particleInOutScaleRange.y;
        this.baseRotation = this.emitter.particleAngleMin + Util.randomFloat() * this.emitter.particleAngleSpread;
        // Direction-following types add the heading of the velocity, which is 0 for motion towards
        // negative y; the reverse type points the opposite way. Other types start at baseRotation.
        this.location.rotation = this.baseRotation + ((this.emitter.particleRotationType != Particles.ParticleRotationType.prNone && this.emitter.particleRotationType != Particles.ParticleRotationType.prConstant) ? ((this.emitter.particleRotationType == Particles.ParticleRotationType.prInDirection)? M.atan2f(velocityVector.x, -velocityVector.y) : M.atan2f(-velocityVector.x, velocityVector.y)) : 0.0f);
        // Any rotation type but prNone gets a random speed with a random sign; iterateByDelta uses
        // it only when the rotation does not follow the velocity.
        this.rotationSpeed = (this.emitter.particleRotationType != Particles.ParticleRotationType.prNone)? (this.emitter.particleRotationSpeedMin + Util.randomFloat() * this.emitter.particleRotationSpeedSpread) * Util.randomFloatSign() : 0.0f;
        this.update();
        // Looping particles are shown at full scale and opacity from the start, since update
        // computes no transitions for them.
        if (this.emitter.particlesLoopingInView)
        {
            this.location.scale.x = this.location.scale.y = this.scaleRange.y;
            this.fade = 1.0f;
        }
        return this;
    }
    
    public void update()
    {
        // Looping particles that leave the view rectangle re-enter on the opposite side, so they
        // fill the view continuously.
        if (this.emitter.particlesLoopingInView)
        {
            final FloatRect viewRect = this.emitterInst.viewRect;
            if (this.location.position.x < viewRect.origin.x)
            {
                this.location.position.x = viewRect.origin.x + M.fmodf(this.location.position.x - viewRect.origin.x, viewRect.size.width) + viewRect.size.width;
            }
            else if (this.location.position.x >= viewRect.origin.x + viewRect.size.width)
            {
                this.location.position.x = viewRect.origin.x + M.fmodf(this.location.position.x - viewRect.origin.x, viewRect.size.width);
            }
            if (this.location.position.y < viewRect.origin.y)
            {
                this.location.position.y = viewRect.origin.y + M.fmodf(this.location.position.y - viewRect.origin.y, viewRect.size.height) + viewRect.size.height;
            }
            else if (this.location.position.y >= viewRect.origin.y + viewRect.size.height)
            {
                this.location.position.y = viewRect.origin.y + M.fmodf(this.location.position.y - viewRect.origin.y, viewRect.size.height);
            }
        }
        else
        {
            // u is the progress through the in transition and v the progress left in the out
            // transition, each reaching 1 at its boundary. Example: lifeTime 2, particleInTime 0.5
            // and time 0.1 give u = 0.1 / 0.25 = 0.4. A zero transition time makes the ratio
            // infinite or NaN, which fails every below-1 test and skips that transition.
            float u = time / (emitter.particleInTime / lifeTime);
            float v = (1.0f - time) / (emitter.particleOutTime / lifeTime);
            // Scale follows u during the in transition unless that transition is fade-only, else v
            // during the out transition unless that one is fade-only, else stays full; the in
            // transition wins if both apply.
            float w = (emitter.particleInTransitionType != Particles.ParticleTransitionType.ptFade && u < 1.0f)? u : ((emitter.particleOutTransitionType != Particles.ParticleTransitionType.ptFade && v < 1.0f)? v : 1.0f);
            this.location.scale.x = this.location.scale.y = M.lerp(this.scaleRange.x, this.scaleRange.y, w);
            // Fade uses the same rule with scale-only transitions excluded, so ptFade changes only
            // alpha and ptScale changes only size.
            this.fade = ((emitter.particleInTransitionType != Particles.ParticleTransitionType.ptScale && u < 1.0f)? u : ((emitter.particleOutTransitionType != Particles.ParticleTransitionType.ptScale && v < 1.0f)? v : 1.0f));
        }
    }
    
    /**
     * Multiplies velocity and rotation speed by a ratio, so going from intensity 1 to 0.5 means
     * passing 0.5; position and force size are left unchanged.
     */
    public void applyIntensityDelta(float intensityDelta)
    {
        velocityVector.x *= intensityDelta;
        velocityVector.y *= intensityDelta;
        rotationSpeed *= intensityDelta;
    }
    
    public void iterateByDelta(float delta)
    {
        // A time of exactly 1.0 marks a finished particle, which is no longer moved or animated.
        if (this.time != 1.0f)
        {
            this.frameGroupInst.iterateByDelta(delta);
            // Non-looping particles clamp time at 1.0, so they reach the finished state exactly;
            // looping ones keep counting.
            this.time = emitter.particlesLoopingInView ? this.time + delta / this.lifeTime : M.MIN(this.time + delta / this.lifeTime, 1.0f);
            FloatPoint targetVect = Particle.tmp3FP;
            FloatPoint targetforceVect = Particle.tmp4FP;
            if (this.targetObject != null)
            {
                // targetVect keeps the particle-to-target vector from before this step's move; the
                // passing test below relies on it.
                targetVect = this.targetObject.position(targetVect);
                targetVect.x -= this.location.position.x;
                targetVect.y -= this.location.position.y;
                targetforceVect = Util.FloatPointMakeNormal(targetforceVect, targetVect.x, targetVect.y);
                // Squaring the unit direction as a complex number doubles its angle; combining it
                // with the conjugate velocity gives the velocity reflected across the line to the
                // target, normalised. Example: a target along +x with velocity (0, 1) gives force
                // (0, -1), which removes the sideways motion, while a velocity aimed at the target
                // is pushed further along it.
                targetforceVect.set(targetforceVect.x * targetforceVect.x - targetforceVect.y * targetforceVect.y, targetforceVect.x * 2.0f * targetforceVect.y);
                targetforceVect = Util.FloatPointMakeNormal(targetforceVect, targetforceVect.x * velocityVector.x + targetforceVect.y * velocityVector.y, -targetforceVect.x * velocityVector.y + targetforceVect.y * velocityVector.x);
            }
            else
            {
                // Without a target, imploding particles are pulled towards the instance position;
                // others use the instance's particleForceVector as given, without normalising it.
                targetforceVect.set(this.emitter.particleMovementTypeIsImploding ? Util.FloatPointMakeNormal(targetforceVect, emitterInst.position(P.FP.next()).x - this.location.position.x, emitterInst.position(P.FP.next()).y - this.location.position.y) : emitterInst.particleForceVector);
            }

            velocityVector.x += targetforceVect.x * this.forceVectorSize * delta;
            velocityVector.y += targetforceVect.y * this.forceVectorSize * delta;

            // A non-zero particleMovementSpeedMax caps the speed while keeping the direction.
            // Example: velocity (6, 8) has speed 10, and with a maximum of 5 it becomes (3, 4).
            if (emitter.particleMovementSpeedMax != 0)
            {
                float v = M.hypotf(velocityVector.x, velocityVector.y);
                if (v > emitter.particleMovementSpeedMax)
                {
                    float w = emitter.particleMovementSpeedMax / v;
                    velocityVector.x *= w;
                    velocityVector.y *= w;
                }
            }

            this.location.position.x += velocityVector.x * delta;
            this.location.position.y += velocityVector.y * delta;
            // Direction-following types recompute rotation from the current velocity; others turn
            // at rotationSpeed, which is 0 for prNone.
            if (this.emitter.particleRotationType == Particles.ParticleRotationType.prInDirection)
            {
                this.location.rotation = this.baseRotation + M.atan2f(velocityVector.x, -velocityVector.y);
            }
            else if (this.emitter.particleRotationType == Particles.ParticleRotationType.prInReverseDirection)
            {
                this.location.rotation = this.baseRotation + M.atan2f(-velocityVector.x, velocityVector.y);
            }
            else
            {
                this.location.rotation += this.rotationSpeed * delta;
            }

            if (this.emitter.particleMovementType == Particles.ParticleMovementType.pmBubble)
            {
                // The previous swing offset is removed before the new one is applied, so the swing
                // never accumulates into the path.
                this.location.position.x -= bubbleOffset.x;
                this.location.position.y -= bubbleOffset.y;

                // The new offset is perpendicular to velocity, with length bubbleSwingOffset times
                // the sine of elapsed lifetime times bubbleSwingSpeed full turns, phase-shifted by
                // randomValue.
                float bubbleOffsetScale = M.sinf((time + this.randomValue) * this.lifeTime * 6.2831855f * bubbleSwingSpeed) * bubbleSwingOffset / M.hypotf(velocityVector.x, velocityVector.y);
                bubbleOffset.x = velocityVector.y * bubbleOffsetScale;
                bubbleOffset.y = -velocityVector.x * bubbleOffsetScale;

                this.location.position.x += bubbleOffset.x;
                this.location.position.y += bubbleOffset.y;
            }
            // A particle that has reached or passed its target, so that its velocity no longer
            // points towards it, is finished at once.
            if (this.targetObject != null && (velocityVector.x * targetVect.x + velocityVector.y * targetVect.y) <= 0.0f)
            {
                this.time = 1.0f;
            }
            this.update();
        }
    }
    
    /**
     * Writes the draw transformation into result: the stored location, plus the instance position
     * for relative particles, then any delegate adjustment with time as phase.
     */
    public SimpleTransformation getTransformation(SimpleTransformation result)
    {
        result = result.set(location);
        if (this.emitterInst.relativeParticlePosition)
        {
            result.position.x += emitterInst.position(Particle.tmp10FP).x;
            result.position.y += emitterInst.position(Particle.tmp10FP).y;
        }
        if (this.emitterInst.delegate() != null && this.emitterInst.delegate() instanceof EmitterInstDelegate)
        {
            ((EmitterInstDelegate)this.emitterInst.delegate()).updateParticleTransformation(result, this.time, this.emitterInst);
        }
        return result;
    }
    
    /**
     * Alpha is instance alpha times instance fade times particle fade; after an optional delegate
     * adjustment, the tint is faded by its own alpha times that value into dst. The scratch tint
     * and alpha are static and shared by all particles.
     */
    public FloatColor getTintFrom(FloatColor dst, FloatColor src)
    {
        FloatColor tintResult = _resultTint.set(src);
        FloatRef alphaResult = _resultAlpha.set(emitterInst.alpha * emitterInst.fade * this.fade);
        
        if (emitterInst.delegate() != null && emitterInst.delegate() instanceof EmitterInstDelegate)
        {
            ((EmitterInstDelegate)emitterInst.delegate()).updateParticleTint(tintResult, alphaResult, time, emitterInst);
        }
        return GLUtil.fadeFloatColor(dst, tintResult, tintResult.alpha * alphaResult.value);
    }
    /**
     * Draws the current frame at matrix unless only copies are wanted, then once more for each
     * post-copy matrix, at the product of matrix and that copy.
     */
    public void drawPostCopiesWithMatrix(GLKMatrix4 matrix)
    {
        GLUtil util = GLUtil.sharedUtil();
        util.bind2DMatrix(matrix);
        if (!emitterInst.usePostParticleCopyMatricesOnly)
        {
            frameGroupInst.currentFrame.draw();
        }
        for (int i=0; i<emitterInst.postParticleCopyMatrices.count; i++)
        {
            util.bind2DMatrix(GLKit.GLKMatrix4Multiply(P.M4_bind1, matrix, emitterInst.postParticleCopyMatrices.getMatrixAtIndex(i)));
            frameGroupInst.currentFrame.draw();
        }
    }
    /**
     * Each pre-copy matrix sits between the parent matrix and the particle's own transformation,
     * and every resulting placement is drawn with all post copies. Example: 2 pre and 3 post
     * copies with neither only-flag set give 3 * 4 = 12 draws.
     */
    public void drawWithMatrixandFinalTint(GLKMatrix4 matrix, FloatColor finalTint)
    {
        GLKMatrix4 transformation = GLUtil.GLKMatrix4MakeSimpleTransformation(drawWithMatrix_transformation, this.getTransformation(_transformation));
        GLUtil.sharedUtil().bindFloatColor(finalTint);
        
        if (!emitterInst.usePreParticleCopyMatricesOnly)
        {
            drawPostCopiesWithMatrix(GLKit.GLKMatrix4Multiply(drawWithMatrix_matrix, matrix, transformation));
        }
        for (int i=0; i<emitterInst.preParticleCopyMatrices.count; i++)
        {
            drawPostCopiesWithMatrix(GLKit.GLKMatrix4MultiplySelf(GLKit.GLKMatrix4Multiply(drawWithMatrix_matrix, matrix, emitterInst.preParticleCopyMatrices.getMatrixAtIndex(i)),transformation));
        }
    }
    public void drawWithMatrix(GLKMatrix4 matrix)
    {
        drawWithMatrixandFinalTint(matrix, getTintFrom(tmp1FC, tint));
    }
    /**
     * Mixes the particle tint with srcTint before the alpha factors are applied.
     */
    public void drawWithMatrix(GLKMatrix4 matrix, FloatColor srcTint)
    {
        drawWithMatrixandFinalTint(matrix, getTintFrom(tmp2FC, Util.FloatColorMul(tmp3FC, tint, srcTint, Util.ColorMixType.cmMix)));
    }
    public Emitter emitter;
    public EmitterInst emitterInst;
    public FrameGroupInst frameGroupInst;
    /**
     * When set, the particle steers towards this object and finishes on passing it.
     */
    public PositionedObject targetObject;
    public FloatColor tint;
    /**
     * Fraction of lifetime elapsed; 1.0 means finished for non-looping particles.
     */
    public float time;

    /**
     * The position is relative to the instance when relativeParticlePosition is set, otherwise
     * absolute.
     */
    public SimpleTransformation location;
    public float rotationSpeed;
    public float baseRotation;
    /**
     * Change in position per unit of delta.
     */
    public FloatPoint velocityVector;
    public float forceVectorSize;
    /**
     * Opacity factor from the in and out transitions.
     */
    public float fade;

    /**
     * Sideways swing currently added to the position, kept so the next step can take it off.
     */
    public FloatPoint bubbleOffset;
    public float bubbleSwingOffset;
    public float bubbleSwingSpeed;

    /**
     * x is the scale at the start of the in transition and the end of the out transition; y is the
     * full scale.
     */
    public FloatPoint scaleRange;
    public float lifeTime;
    public int layer;

    /**
     * Added to time to offset the bubble swing phase.
     */
    public float randomValue;
    
    /**
     * Scratch objects shared by every Particle and reused on each call, so values returned through
     * them are overwritten by the next use.
     */
    static FloatPoint tmp1FP = new FloatPoint();
    static FloatPoint tmp2FP = new FloatPoint();
    static FloatPoint tmp3FP = new FloatPoint();
    static FloatPoint tmp4FP = new FloatPoint();
    static FloatPoint tmp10FP = new FloatPoint();
    static FloatRef _resultAlpha = new FloatRef(0.0f);
    static FloatColor _resultTint = new FloatColor();
    static GLKMatrix4 drawWithMatrix_transformation = new GLKMatrix4();
    static GLKMatrix4 drawWithMatrix_matrix = new GLKMatrix4();
    static SimpleTransformation _transformation = new SimpleTransformation();
    static FloatColor tmp1FC = new FloatColor();
    static FloatColor tmp2FC = new FloatColor();
    static FloatColor tmp3FC = new FloatColor();
}
