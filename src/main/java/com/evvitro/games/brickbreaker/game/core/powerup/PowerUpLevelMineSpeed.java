/*
 * Negative mine-level power-up that, when picked up, raises the level movement speed coefficient
 * by 1 and plays the collect sound. The rise lasts 10 s times the negative power-up time upgrade,
 * so an upgrade of 1.5 gives 15 s.
 */
package com.evvitro.games.brickbreaker.game.core.powerup;

import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.mine.MineLevelInst;
import com.evvitro.games.lib.texture.Frame;

public class PowerUpLevelMineSpeed extends PowerUpNegative 
{
    @Override
    public Frame frame()
    {
        return this.levelInst().gameTexture.frameGroups.get(3).frames.get(10);
    }
    
    @Override
    public boolean iterateByDelta(float delta) 
    {
        if (this.state == Enums.CollectableState.csPickedUp)
        {
            float timePeriod = 10f * this.levelInst().profile.upgrades.currentDerivedValueOfUpgrade(Enums.UpgradeType.utGeneralNegativePowerUpTime);
            ((MineLevelInst)(this.levelInst())).applyTemporaryLevelMovementSpeedCoefficientIncrement(1f, timePeriod);
            this.levelInst().playSound("PowerUp-Collect");
        }
        return super.iterateByDelta(delta);
    }
}
