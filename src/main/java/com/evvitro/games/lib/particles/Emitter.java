/*
 * Holds the fixed settings of one particle emitter and loads them from a binary record.
 * initFromData reads each stored field in a fixed order through the shared dataPos cursor, so the
 * order of the reads is the record layout. Enum-like settings are read through their own
 * getFromData, and the frame group is picked from the given texture's frameGroups by an index
 * taken from the data. Two fields, emissionSpreadMaxRadius and particleMovementTypeIsImploding,
 * are computed during the load and take up no bytes in the record. EmitterInst copies or reads
 * these settings for each running instance.
 */
package com.evvitro.games.lib.particles;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.texture.FrameGroup;
import com.evvitro.games.lib.texture.Texture;
import com.evvitro.games.lib.util.FloatColor;
import com.evvitro.games.lib.util.FloatPoint;

public class Emitter {
    
    /**
     * When true, EmitterInst.setIntensity rescales the existing particles of the instance and not
     * only its own stored intensity.
     */
    public boolean emitterOwnsParticles;
    public boolean emitterPregeneratesParticles;
    /**
     * When true, EmitterInst.emitAndIterateByDelta emits nothing and advances none of the
     * instance's timers.
     */
    public boolean particlesLoopingInView;
    /**
     * Copied into an instance's remainingTime at start, and a non-zero value lets setActive
     * restart an instance whose run has ended.
     */
    public float emitterLifeTime;                                       // In seconds. 0 = Permanent
    /**
     * Used as the divisor of the fade-in ramp in EmitterInst.update, which divides only while
     * elapsedTime is below this value.
     */
    public float emitterFadeInTime;                                     // In seconds.
    public float emitterFadeOutTime;                                    // In seconds.
    /**
     * An instance scales x by the emission-rate factor derived from emissionRateMPM, and keeps y
     * unchanged for the random variance in emitAndIterateByDelta.
     */
    public FloatPoint emissionRate = P.floatPointPWP.next();            // In seconds (x = time between particles emitted, y = random variation percent)
    /**
     * Passed to Util.lerp together with 1.0 and the system's globalEmissionRateMultiplier, and the
     * result multiplies emissionRate.x in EmitterInst.
     */
    public float emissionRateMPM;
    /**
     * Passed to Util.lerp in the same way, and the result multiplies particleMultiplier in
     * EmitterInst.
     */
    public float particleMultiplierMPM;
    public Particles.EmissionAreaType emissionAreaType = Particles.EmissionAreaType.getItem(0);
    public FloatPoint emissionAreaSize = P.floatPointPWP.next();
    /**
     * Added to every position given to an instance, both in initFromEmitter and in setPosition.
     */
    public FloatPoint emissionAreaOffset = P.floatPointPWP.next();
    public float emissionAreaRotation;
    
    public FloatPoint emissionVector = P.floatPointPWP.next();
    public float emissionVectorSize;
    public FloatPoint emissionSpread = P.floatPointPWP.next();
    /**
     * Not stored in the record; it is set from emissionSpread inside initFromData.
     */
    public float emissionSpreadMaxRadius;
    public int particleLayer;
    public FrameGroup particleFrameGroup;
    public FloatColor particleTint = P.floatColorPWP.next();
    /**
     * Each whole count of due emissions is multiplied by this value before truncation, so a zero
     * here stops all emission.
     */
    public int particleMultiplier;  
    
    public FloatPoint particleLifeTime = P.floatPointPWP.next();        // In seconds (x = particle life time, y = random variation percent)
    public float particleInTime;                                        // In seconds. Transition time for fade in, size growth, and other entrance transitions.
    public Particles.ParticleTransitionType particleInTransitionType = Particles.ParticleTransitionType.getItem(0);
    public float particleOutTime;                                       // In seconds. Transition time for fade out, shrinking, and other exit transitions.
    public Particles.ParticleTransitionType particleOutTransitionType = Particles.ParticleTransitionType.getItem(0);
    public FloatPoint particleInOutScaleRange = P.floatPointPWP.next();
    public Particles.ParticleMovementType particleMovementType = Particles.ParticleMovementType.getItem(0);
    /**
     * Not stored in the record; it is true for the two imploding movement types, and then
     * instances never use relative particle positions.
     */
    public boolean particleMovementTypeIsImploding;
    public FloatPoint particleBubbleSwingOffset = P.floatPointPWP.next();
    public FloatPoint particleBubbleSwingSpeed = P.floatPointPWP.next();
    public FloatPoint particleForceVector = P.floatPointPWP.next();
    public float particleForceVectorSize;
    /**
     * When false, an instance rotates particleForceVector by its current angle; when true, the
     * vector keeps its direction whatever the angle.
     */
    public boolean particleForceAbsolute;
    public float particleMovementSpeedMax;
    public float particleScaleMin;
    public float particleScaleSpread;
    public float particleAngleMin;
    public float particleAngleSpread;
    public Particles.ParticleRotationType particleRotationType = Particles.ParticleRotationType.getItem(0);
    public float particleRotationSpeedMin;
    public float particleRotationSpeedSpread;
    
    /**
     * Fills this emitter in place from data, starting at dataPos, and returns this so the call can
     * be chained. tex must already hold the frameGroups that the record indexes into. Each read
     * passes the same dataPos, so adding, removing or reordering a line shifts every later field
     * and breaks the match with the stored layout.
     */
    public Emitter initFromData(final NSData data, final IntRef dataPos, final Texture tex) {
        {
            this.emitterOwnsParticles = data.getBytes(this.emitterOwnsParticles, dataPos, F.sizeof(this.emitterOwnsParticles));
            this.emitterPregeneratesParticles = data.getBytes(this.emitterPregeneratesParticles, dataPos, F.sizeof(this.emitterPregeneratesParticles));
            this.particlesLoopingInView = data.getBytes(this.particlesLoopingInView, dataPos, F.sizeof(this.particlesLoopingInView));
            this.emitterLifeTime = data.getBytes(this.emitterLifeTime, dataPos, F.sizeof(this.emitterLifeTime));
            this.emitterFadeInTime = data.getBytes(this.emitterFadeInTime, dataPos, F.sizeof(this.emitterFadeInTime));
            this.emitterFadeOutTime = data.getBytes(this.emitterFadeOutTime, dataPos, F.sizeof(this.emitterFadeOutTime));

            this.emissionRate = data.getBytes(this.emissionRate, dataPos, F.sizeof(this.emissionRate));
            this.emissionRateMPM = data.getBytes(this.emissionRateMPM, dataPos, F.sizeof(this.emissionRateMPM));
            this.particleMultiplierMPM = data.getBytes(this.particleMultiplierMPM, dataPos, F.sizeof(this.particleMultiplierMPM));
            // Enum values are read through their own getFromData, which takes dataPos and so moves
            // through the record in the same sequence.
            this.emissionAreaType = Particles.EmissionAreaType.getFromData(data, dataPos);
            this.emissionAreaSize = data.getBytes(this.emissionAreaSize, dataPos, F.sizeof(this.emissionAreaSize));
            this.emissionAreaOffset = data.getBytes(this.emissionAreaOffset, dataPos, F.sizeof(this.emissionAreaOffset));
            this.emissionAreaRotation = data.getBytes(this.emissionAreaRotation, dataPos, F.sizeof(this.emissionAreaRotation));
            this.emissionVector = data.getBytes(this.emissionVector, dataPos, F.sizeof(this.emissionVector));
            this.emissionVectorSize = data.getBytes(this.emissionVectorSize, dataPos, F.sizeof(this.emissionVectorSize));
            this.emissionSpread = data.getBytes(this.emissionSpread, dataPos, F.sizeof(this.emissionSpread));
            this.emissionSpreadMaxRadius = M.MAX(M.MAX(M.fabsf(this.emissionSpread.x), M.fabsf(this.emissionSpread.y)), 1.0f);
            
            this.particleLayer = data.getBytes(this.particleLayer, dataPos, F.sizeof(this.particleLayer));
            // The record holds an index into tex.frameGroups, not the frame data itself, so the
            // texture has to be loaded before the emitter.
            this.particleFrameGroup = tex.frameGroups.objectAtIndexFromData(data, dataPos);
            this.particleTint = data.getBytes(this.particleTint, dataPos, F.sizeof(this.particleTint));
            this.particleMultiplier = data.getBytes(this.particleMultiplier, dataPos, F.sizeof(this.particleMultiplier));
            
            this.particleLifeTime = data.getBytes(this.particleLifeTime, dataPos, F.sizeof(this.particleLifeTime));
            this.particleInTime = data.getBytes(this.particleInTime, dataPos, F.sizeof(this.particleInTime));
            this.particleInTransitionType = Particles.ParticleTransitionType.getFromData(data, dataPos);
            this.particleOutTime = data.getBytes(this.particleOutTime, dataPos, F.sizeof(this.particleOutTime));
            this.particleOutTransitionType = Particles.ParticleTransitionType.getFromData(data, dataPos);
            this.particleInOutScaleRange = data.getBytes(this.particleInOutScaleRange, dataPos, F.sizeof(this.particleInOutScaleRange));
            this.particleMovementType = Particles.ParticleMovementType.getFromData(data, dataPos);
            // Derived from the movement type read just above; it consumes nothing from the stream.
            this.particleMovementTypeIsImploding = (this.particleMovementType == Particles.ParticleMovementType.pmImplodingFixedDist || this.particleMovementType == Particles.ParticleMovementType.pmImplodingVarDist);
            this.particleBubbleSwingOffset = data.getBytes(this.particleBubbleSwingOffset, dataPos, F.sizeof(this.particleBubbleSwingOffset));
            this.particleBubbleSwingSpeed = data.getBytes(this.particleBubbleSwingSpeed, dataPos, F.sizeof(this.particleBubbleSwingSpeed));
            this.particleForceVector = data.getBytes(this.particleForceVector, dataPos, F.sizeof(this.particleForceVector));
            this.particleForceVectorSize = data.getBytes(this.particleForceVectorSize, dataPos, F.sizeof(this.particleForceVectorSize));
            this.particleForceAbsolute = data.getBytes(this.particleForceAbsolute, dataPos, F.sizeof(this.particleForceAbsolute));
            this.particleMovementSpeedMax = data.getBytes(this.particleMovementSpeedMax, dataPos, F.sizeof(this.particleMovementSpeedMax));
            this.particleScaleMin = data.getBytes(this.particleScaleMin, dataPos, F.sizeof(this.particleScaleMin));
            this.particleScaleSpread = data.getBytes(this.particleScaleSpread, dataPos, F.sizeof(this.particleScaleSpread));
            this.particleAngleMin = data.getBytes(this.particleAngleMin, dataPos, F.sizeof(this.particleAngleMin));
            this.particleAngleSpread = data.getBytes(this.particleAngleSpread, dataPos, F.sizeof(this.particleAngleSpread));
            this.particleRotationType = Particles.ParticleRotationType.getFromData(data, dataPos);
            this.particleRotationSpeedMin = data.getBytes(this.particleRotationSpeedMin, dataPos, F.sizeof(this.particleRotationSpeedMin));
            this.particleRotationSpeedSpread = data.getBytes(this.particleRotationSpeedSpread, dataPos, F.sizeof(this.particleRotationSpeedSpread));
        }
        return this;
    }
    
}
