/*
 * Power-up that, when picked up while balls are reactive, gives the common pickable-object factory
 * and every ball an extra gold effect. It lasts 5 s times the positive time upgrade, times 1.1
 * with the tablet, times the gift multiplier. That is 5.5 s with the tablet and the other factors
 * at 1.
 */
package com.evvitro.games.brickbreaker.game.core.powerup;

import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.ball.Ball;
import com.evvitro.games.lib.texture.Frame;

public class PowerUpBallExtraGold extends PowerUp {
    
    @Override
    public Frame frame()
    {
        return this.levelInst().gameTexture.frameGroups.get(3).frames.get(0);
    }
    
    @Override
    public boolean iterateByDelta(float delta) 
    {
        if (this.state == Enums.CollectableState.csPickedUp && this.levelInst().areBallsReactive())
        {
            float timeValue = 5f * this.levelInst().profile.upgrades.currentDerivedValueOfUpgrade(Enums.UpgradeType.utGeneralPositivePowerUpTime) * (this.levelInst().profile.upgrades.isTabletAcquired(Enums.TabletType.ttIncreasedPositivePowerUpTime) ? 1.1f : 1f) * this.levelInst().profile.giftManager.positivePowerUpTimeMultiplier;

            this.levelInst().pickableObjectFactories.objectForKey("Common").applyExtraGoldEffectForTime(timeValue);

            for (Ball ball : this.levelInst().balls) {
                ball.applyExtraGoldEffectForTime(timeValue);
            }
        }
        return super.iterateByDelta(delta);
    }
}
