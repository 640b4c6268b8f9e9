/*
 * Power-up that, when picked up while balls are reactive, raises every ball's velocity for a fixed
 * 8 s. Unlike the destruction effects, this time is not scaled by upgrades, tablets or gifts.
 */
package com.evvitro.games.brickbreaker.game.core.powerup;

import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.ball.Ball;
import com.evvitro.games.lib.texture.Frame;

public class PowerUpBallSpeed extends PowerUp {
    @Override
    public Frame frame(){
        return this.levelInst().gameTexture.frameGroups.get(3).frames.get(6);
    }
    
    @Override
    public boolean iterateByDelta(float delta) {
        if (this.state == Enums.CollectableState.csPickedUp && this.levelInst().areBallsReactive())
        {
            for (Ball ball : this.levelInst().balls) {
                ball.applyVelocityIncreaseForTime(8f);
            }
        }
        return super.iterateByDelta(delta);
    }
}
