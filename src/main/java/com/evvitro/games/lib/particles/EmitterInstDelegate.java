/*
 * Delegate hooks; while drawing, Particle passes a transformation, or a tint and alpha reference,
 * to be adjusted in place, with the particle's time as phase.
 */
package com.evvitro.games.lib.particles;

import com.evvitro.games.engine.core.FloatRef;
import com.evvitro.games.lib.glutil.SimpleTransformation;
import com.evvitro.games.lib.util.FloatColor;

public interface EmitterInstDelegate {
    
    public void updateParticleTransformation(SimpleTransformation transformation, float phase, EmitterInst inst);
    public void updateParticleTint(FloatColor tint, FloatRef alpha, float phase, EmitterInst inst);
    public void updateEmitterInst(EmitterInst inst);
}
