/*
 * Turns a charged shot into a chain of lightning. fireWithScale sets how long the stream lasts, in
 * proportion to the charge scale, and how many puffs it makes. iterateByDelta then spends those
 * puffs at a fixed 15 per second, spawning one PaddleIceSmoke each period until the count reaches
 * zero. An emitter created in postLoad stays active while puffs remain. While firePostIteration is
 * positive it is drawn twice, once on each side of the paddle. The fields this class adds are
 * written after the ChargablePaddle base data and read back in the same order.
 */
package com.evvitro.games.brickbreaker.game.core.Paddles;

import com.evvitro.games.brickbreaker.game.core.projectile.PaddleIceSmoke;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public class IcyPaddle extends ChargablePaddle {
    public EmitterInst fireEmitterInst;
    /**
     * Length of the current stream in seconds, set to 2.0 × charge scale.
     */
    public float fireIterationLength;
    /**
     * Puffs still to spawn. Zero means no stream is running and iterateByDelta does nothing extra.
     */
    public int fireTimesLeft;
    /**
     * Phase within the 1/15 s spawn period. When it wraps around, a new puff is due.
     */
    public float effectTime;

    @Override
    public void postLoad() {
        super.postLoad();
        fireEmitterInst = levelInst().particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(19), 0, Util.FloatPointZeroNew(), false, false);
        fireEmitterInst.sourceObject = this;
    }

    @Override
    public void destroy() {
        levelInst().particleSystem.removeEmitterInst(fireEmitterInst);
        super.destroy();
    }

    @Override
    public void fireWithScale(float scale) {
        super.fireWithScale(scale);
        firePostIteration = 1.5f;
        fireIteration = fireIterationLength = 2.0f * scale;
        // For example, scale 1.0 gives 2.0 s and about 30 puffs. Taking the floor of a float
        // quotient that falls just short of a whole number can give one fewer.
        fireTimesLeft = (int) M.floorf(fireIterationLength / 0.066666667f); // 15 times per second
        // Starting at a full period makes the first fmod in iterateByDelta wrap at once, so the
        // first puff comes on the next tick.
        effectTime = 0.066666667f;
        fireEmitterInst.setActive(true);
    }

    @Override
    public void removeAllEffects() {
        super.removeAllEffects();
        fireTimesLeft = 0;
        fireEmitterInst.setActive(false);
    }

    @Override
    public boolean iterateByDelta(float delta) {
        boolean result = super.iterateByDelta(delta);

        if (fireTimesLeft != 0) {
            float oldEffectTime = effectTime;
            effectTime = M.fmodf(effectTime + delta, 0.066666667f);
            // A drop in the phase marks a wrap. Only one puff is made per tick, even when delta
            // spans several periods.
            if (effectTime < oldEffectTime) {
                fireTimesLeft--;
                FloatPoint position = position(P.FP.next());

                // Each puff starts 20 units along y from the paddle position, with velocity (0,
                // -900).
                levelInst().createdGameObjects.addObject(new PaddleIceSmoke().initAt(P.FloatPointMake_P_N(position.x, position.y + 20.0f), P.FloatPointMake_P_N(0.0f, -900.0f), levelInst));

                // The last puff switches the emitter off and ends the fire sound.
                if (fireTimesLeft == 0) {
                    fireEmitterInst.setActive(false);
                    endFireSound();
                }
            }
        }

        return result;
    }

    /**
     * Static scratch matrix for the translate calls below, shared by every instance.
     */
    static GLKMatrix4 tmp1M4 = new GLKMatrix4();

    @Override
    public boolean shouldDrawMiddleCannon() {
        return super.shouldDrawMiddleCannon() || fireIteration > 0.0f;
    }

    @Override
    public void postDrawWithMatrix(GLKMatrix4 matrix) {
        super.postDrawWithMatrix(matrix);
        if (firePostIteration > 0.0f) {
            FloatPoint position = position(P.FP.next());
            // The one emitter instance is drawn twice, with the matrix shifted 42 units each way
            // in x.
            fireEmitterInst.drawWithMatrix(GLKit.GLKMatrix4Translate(tmp1M4, matrix, -position.x - 42.0f, -position.y, 0.0f), levelInst().globalTint);
            fireEmitterInst.drawWithMatrix(GLKit.GLKMatrix4Translate(tmp1M4, matrix, -position.x + 42.0f, -position.y, 0.0f), levelInst().globalTint);
            // Binds the global tint as the colour again after the emitter draws.
            levelInst().glUtil.bindFloatColor(levelInst().globalTint);
        }
    }

    @Override
    public void loadFromData(NSData data, IntRef index) {
        super.loadFromData(data, index);
        fireIterationLength = data.getBytes(fireIterationLength, index, F.sizeof(fireIterationLength));
        fireTimesLeft = data.getBytes(fireTimesLeft, index, F.sizeof(fireTimesLeft));
        effectTime = data.getBytes(effectTime, index, F.sizeof(effectTime));

        // Emitter activity is not saved. It is worked out from fireIteration, which the base class
        // has restored by this point.
        fireEmitterInst.setActive((fireIteration > 0.0f));
    }

    @Override
    public void saveToData(NSMutableData data) {
        super.saveToData(data);
        data.appendBytes(fireIterationLength, F.sizeof(fireIterationLength));
        data.appendBytes(fireTimesLeft, F.sizeof(fireTimesLeft));
        data.appendBytes(effectTime, F.sizeof(effectTime));
    }

    @Override
    public String chargeProgressKeyName() {
        return "PaddleChargeProgress-Icy";
    }

    @Override
    public String fireSound() {
        return "Paddle-ChargeProjectile-Icy";
    }


}
