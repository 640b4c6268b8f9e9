/*
 * Negative power-up that, on any step where its state is csPickedUp, slows the level paddle for a
 * while, then runs the inherited step.
 */
package com.evvitro.games.brickbreaker.game.core.powerup;

import com.evvitro.games.Enums;
import com.evvitro.games.lib.texture.Frame;

public class PowerUpPaddleSlow extends PowerUpNegative {

    //Rendering
    @Override
    public Frame frame() {
        return levelInst().gameTexture.frameGroups.get(3).frames.get(18);
    }

    //Behavior
    @Override
    public boolean iterateByDelta(float delta) {
        if (state == Enums.CollectableState.csPickedUp) {
            // The time is the negative power-up time upgrade value times 6, so a value of 1.0
            // gives 6.0.
            levelInst().paddle.applySlowForTime(levelInst().profile.upgrades.currentDerivedValueOfUpgrade(Enums.UpgradeType.utGeneralNegativePowerUpTime) * 6.0f);
        }
        return super.iterateByDelta(delta);
    }

}
