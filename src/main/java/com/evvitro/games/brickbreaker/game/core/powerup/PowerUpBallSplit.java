/*
 * Power-up that, when picked up while balls are reactive, splits each ball into 3 through
 * splitIntoBalls.
 */
package com.evvitro.games.brickbreaker.game.core.powerup;

import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.ball.Ball;
import com.evvitro.games.lib.texture.Frame;

public class PowerUpBallSplit extends PowerUp
{
    @Override
    public Frame frame(){
        return this.levelInst().gameTexture.frameGroups.get(3).frames.get(7);
    }
    
    @Override
    public boolean iterateByDelta(float delta) {
        if (this.state == Enums.CollectableState.csPickedUp && this.levelInst().areBallsReactive())
        {
            // Balls are released first, before the loop. The loop then splits only balls that are
            // in play and not stuck to an object.
            this.levelInst().releaseAllBallsFromPaddle();
            
            for (Ball ball : this.levelInst().balls) 
            {
                if (ball.ballState == Enums.BallState.bsInPlay && ball.stickedObject == null)
                {
                    ball.splitIntoBalls(3);
                }
            }
        }
        return super.iterateByDelta(delta);
    }
}
