/*
 * Moves a particle emitter around a circle centred on its origin, with one lap for every |speed|
 * units of the emitter's iteration and the sign of speed setting the direction. initWithRadius
 * must set radius and speed before the particle system calls updateEmitterInst.
 */
package com.evvitro.games.brickbreaker.game.core.ui;

import com.evvitro.games.engine.core.FloatRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.glutil.SimpleTransformation;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.particles.EmitterInstDelegate;
import com.evvitro.games.lib.util.FloatColor;
import com.evvitro.games.lib.util.Util;

public class CircleActivityIndicatorEmitterUpdater implements EmitterInstDelegate
{
    float speed, radius;
    public CircleActivityIndicatorEmitterUpdater() {}
    public CircleActivityIndicatorEmitterUpdater initWithRadius(float radius, float speed)
    {
        this.radius = radius;
        this.speed = speed;
        return this;
    }

    public void updateParticleTransformation(SimpleTransformation transformation, float iteration, EmitterInst emitterInst) {}
    public void updateParticleTint(FloatColor color, FloatRef alpha, float iteration, EmitterInst emitterInst){}
    public void updateEmitterInst(EmitterInst emitterInst)
    {
        // Turns the iteration into a lap fraction in [0, 1): with speed 2 and iteration 3, 3 / 2 =
        // 1.5 wraps to 0.5, half a lap.
        emitterInst.iteration = M.fmodf(emitterInst.iteration / M.fabsf(speed), 1.0f);
        emitterInst.setAngle((float)(Util.signf(speed) * emitterInst.iteration * Util.M_PI_M_2));
        // Subtracting π/2 puts fraction 0 at (0, -radius); radius 10 gives cos(-π/2) = 0 and
        // sin(-π/2) = -1, so (0, -10).
        emitterInst.setPosition(radius * M.cosf(emitterInst.angle()-(float)(Math.PI/2)),
                radius * M.sinf(emitterInst.angle()-(float)(Math.PI/2)));
    }
}
