/*
 * Callback that receives a particle count together with the emitter instance it relates to.
 */
package com.evvitro.games.lib.particles;

interface EmitterInstCreationDelegate
{
    void particlesCreated(int count, EmitterInst emitterInst);
}
