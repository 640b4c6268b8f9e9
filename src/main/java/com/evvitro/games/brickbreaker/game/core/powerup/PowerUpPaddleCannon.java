/*
 * Power-up that, when picked up, arms the paddle cannon for round(4 × paddle cannon fire time
 * upgrade) shots, so an upgrade of 1.5 gives 6. Unlike the ball power-ups, it does not check
 * whether balls are reactive.
 */
package com.evvitro.games.brickbreaker.game.core.powerup;

import com.evvitro.games.Enums;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.texture.Frame;

public class PowerUpPaddleCannon extends PowerUp {

    @Override
    public Frame frame()
    {
        return this.levelInst().gameTexture.frameGroups.get(3).frames.get(11);
    }
    
    @Override
    public boolean iterateByDelta(float delta) 
    {
        if (this.state == Enums.CollectableState.csPickedUp)
        {
            int count = (int) M.roundf(4f * this.levelInst().profile.upgrades.currentDerivedValueOfUpgrade(Enums.UpgradeType.utGeneralPaddleCannonFireTime));
            this.levelInst().paddle.applyCannonForFireTimes(count);
        }
        return super.iterateByDelta(delta);
    }
}
