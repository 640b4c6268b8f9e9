/*
 * Negative mine-level power-up whose pick-up fires the side cannon round((depth × 0.01 + 2) ×
 * negative power-up time upgrade) times. At depth 100 with upgrade 1 that gives 3 shots.
 */
package com.evvitro.games.brickbreaker.game.core.powerup;

import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.mine.MineLevelInst;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.texture.Frame;

public class PowerUpLevelMineSideCannon extends PowerUpNegative {

    @Override
    public Frame frame()
    {
        return this.levelInst().gameTexture.frameGroups.get(3).frames.get(9);
    }
    
    @Override
    public boolean iterateByDelta(float delta) 
    {
        if (this.state == Enums.CollectableState.csPickedUp)
        {
            // The cast requires the level to be a MineLevelInst.
            int count = (int) M.roundf((((MineLevelInst)(this.levelInst())).depth()*0.01f + 2f) * this.levelInst().profile.upgrades.currentDerivedValueOfUpgrade(Enums.UpgradeType.utGeneralNegativePowerUpTime));
            ((MineLevelInst)(this.levelInst())).applySideCannonForFireTimes(count);
        }
        return super.iterateByDelta(delta);
    }
}
