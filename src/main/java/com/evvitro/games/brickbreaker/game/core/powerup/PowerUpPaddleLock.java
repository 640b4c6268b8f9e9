/*
 * Negative power-up that, on any step where its state is csPickedUp, locks the level paddle for a
 * time scaled from the negative power-up time upgrade, then runs the inherited step.
 */
package com.evvitro.games.brickbreaker.game.core.powerup;

import com.evvitro.games.Enums;
import com.evvitro.games.lib.texture.Frame;

public class PowerUpPaddleLock extends PowerUpNegative {

    //Rendering
    @Override
    public Frame frame() {
        return levelInst().gameTexture.frameGroups.get(3).frames.get(15);
    }

    //Behavior
    @Override
    public boolean iterateByDelta(float delta) {
        if (state == Enums.CollectableState.csPickedUp) {
            // The time is the upgrade's derived value times 2, so a value of 1.5 gives 3.0.
            levelInst().paddle.applyLockForTime(levelInst().profile.upgrades.currentDerivedValueOfUpgrade(Enums.UpgradeType.utGeneralNegativePowerUpTime) * 2.0f);
        }
        return super.iterateByDelta(delta);
    }

}
