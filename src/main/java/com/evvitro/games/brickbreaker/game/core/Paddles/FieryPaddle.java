/*
 * A chargeable paddle that, when fired, launches a PaddleFireBall scaled by the charge and briefly
 * shows two particle emitters. postLoad creates the emitters after the base setup, and
 * fireWithScale arms fireIteration and firePostIteration, which the base iterateByDelta counts
 * down one after the other. The middle cannon shows while fireIteration runs, and the emitters
 * draw until firePostIteration ends, about 0.5 s in all. The key names select this paddle's saved
 * charge and fire sound.
 */
package com.evvitro.games.brickbreaker.game.core.Paddles;

import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.projectile.PaddleFireBall;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.util.Util;

public class FieryPaddle extends ChargablePaddle {
    public EmitterInst fireEmitterInst1;
    public EmitterInst fireEmitterInst2;

    @Override
    public void postLoad() {
        super.postLoad();

        // The emitters are created at the origin; they appear at the paddle because they are drawn
        // with the paddle's matrix.
        fireEmitterInst1 = levelInst().particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(20), 0, Util.FloatPointZeroNew(), true, false);
        fireEmitterInst2 = levelInst().particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(21), 0, Util.FloatPointZeroNew(), true, false);
    }

    @Override
    public void destroy() {
        levelInst().particleSystem .removeEmitterInst(fireEmitterInst1);
        levelInst().particleSystem .removeEmitterInst(fireEmitterInst2);

        // The emitters are removed before the base class stops the fire sound.
        super.destroy();
    }

    @Override
    public void fireWithScale(float scale) {
        // The base call resets the charge, but scale still holds the charge that handleTap passed
        // in, which sizes the fireball.
        super.fireWithScale(scale);
        fireIteration = 0.25f;
        firePostIteration = 0.25f;
        fireEmitterInst1.setActive(true);
        fireEmitterInst2.setActive(true);
        // The fireball starts at the paddle position with a velocity of (0, -750).
        levelInst().createdGameObjects.addObject(new PaddleFireBall().initAt(this.position(P.FP.next()), P.FloatPointMake_P_N(0.0f, -750.0f), scale, levelInst));
    }

    @Override
    public boolean shouldDrawMiddleCannon() {
        return super.shouldDrawMiddleCannon() || (fireIteration > 0);
    }

    static GLKMatrix4 tmp1M4 = new GLKMatrix4();

    @Override
    public void postDrawWithMatrix(GLKMatrix4 aMatrix4) {
        super.postDrawWithMatrix(aMatrix4);
        if (firePostIteration > 0){
            levelInst().glUtil.pushBlendMode(Enums.BlendMode.bmAdd);
            // Emitter 1 is drawn twice, 42 units either side, and emitter 2 at the centre, all
            // with additive blending that is pushed and then popped.
            fireEmitterInst1.drawWithMatrix(GLKit.GLKMatrix4Translate(tmp1M4, aMatrix4, -42.0f, 0.0f, 0.0f), levelInst().globalTint);
            fireEmitterInst1.drawWithMatrix(GLKit.GLKMatrix4Translate(tmp1M4, aMatrix4, 42.0f, 0.0f, 0.0f), levelInst().globalTint);
            fireEmitterInst2.drawWithMatrix(aMatrix4, levelInst().globalTint);
            levelInst().glUtil.popBlendMode();
            levelInst().glUtil.bindFloatColor(levelInst().globalTint);
        }
    }

    @Override
    public String chargeProgressKeyName() {
        return "PaddleChargeProgress-Fiery";
    }

    @Override
    public String fireSound() {
        return "Paddle-ChargeProjectile-Fiery";
    }
}
