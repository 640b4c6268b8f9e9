/*
 * Declares an empty interface in the particles package with no methods.
 */
package com.evvitro.games.lib.particles;

public interface ParticleSystemDelegate {
}
