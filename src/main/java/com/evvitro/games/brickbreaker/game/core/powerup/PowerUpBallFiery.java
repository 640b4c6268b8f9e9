/*
 * Power-up drawn with frame 1 of group 3 that gives every ball the fiery destruction effect for
 * effectTimeOfBallDestructionEffect's time. This happens only if balls are reactive on the pick-up
 * call, because the base class moves past csPickedUp in that same call.
 */
package com.evvitro.games.brickbreaker.game.core.powerup;

import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.ball.Ball;
import com.evvitro.games.lib.texture.Frame;

public class PowerUpBallFiery extends PowerUp {
    @Override
    public Frame frame()
    {
        return this.levelInst().gameTexture.frameGroups.get(3).frames.get(1);
    }
    
    @Override
    public boolean iterateByDelta(float delta) 
    {
        if (this.state == Enums.CollectableState.csPickedUp && this.levelInst().areBallsReactive())
        {
            float timeValue = PowerUp.effectTimeOfBallDestructionEffect(Enums.BallDestructionEffectType.deFiery);
            
            for (Ball ball : this.levelInst().balls) 
            {
                ball.applyDestructionEffect(Enums.BallDestructionEffectType.deFiery, timeValue, true);
            }
        }
        return super.iterateByDelta(delta);
    }
}
