/*
 * Power-up drawn with frame 5 of group 3 that applies the overload destruction effect to every
 * ball on pick-up, when balls are reactive. The effect lasts 4 s times the positive upgrade,
 * tablet and gift multipliers.
 */
package com.evvitro.games.brickbreaker.game.core.powerup;

import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.ball.Ball;
import com.evvitro.games.lib.texture.Frame;

public class PowerUpBallOverload extends PowerUp
{
    @Override
    public Frame frame(){
        return this.levelInst().gameTexture.frameGroups.get(3).frames.get(5);
    }
    
    @Override
    public boolean iterateByDelta(float delta) {
        if (this.state == Enums.CollectableState.csPickedUp && this.levelInst().areBallsReactive())
        {
            float timeValue = PowerUp.effectTimeOfBallDestructionEffect(Enums.BallDestructionEffectType.deOverload);
            
            for (Ball ball : this.levelInst().balls) {
                ball.applyDestructionEffect(Enums.BallDestructionEffectType.deOverload, timeValue, true);
            }
        }
        return super.iterateByDelta(delta);
    }
}
