/*
 * Power-up drawn with frame 4 of group 3 that applies the massive destruction effect to every ball
 * on pick-up, if balls are reactive then. Its base time is 2.75 s, shorter than the other
 * destruction effects, and it is scaled by the same multipliers.
 */
package com.evvitro.games.brickbreaker.game.core.powerup;

import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.ball.Ball;
import com.evvitro.games.lib.texture.Frame;

public class PowerUpBallMassive extends PowerUp
{
    @Override
    public Frame frame(){
        return this.levelInst().gameTexture.frameGroups.get(3).frames.get(4);
    }
    
    @Override
    public boolean iterateByDelta(float delta) {
        if (this.state == Enums.CollectableState.csPickedUp && this.levelInst().areBallsReactive())
        {
            float timeValue = PowerUp.effectTimeOfBallDestructionEffect(Enums.BallDestructionEffectType.deMassive);
            
            for (Ball ball : this.levelInst().balls) {
                ball.applyDestructionEffect(Enums.BallDestructionEffectType.deMassive, timeValue, true);
            }
        }
        return super.iterateByDelta(delta);
    }
}
