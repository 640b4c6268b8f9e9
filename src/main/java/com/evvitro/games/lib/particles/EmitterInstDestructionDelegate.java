/*
 * Callback that receives a particle count with its emitter instance.
 */
package com.evvitro.games.lib.particles;

public interface EmitterInstDestructionDelegate {
    
    void particlesDestroyed(int count, EmitterInst emitterInst);
}
