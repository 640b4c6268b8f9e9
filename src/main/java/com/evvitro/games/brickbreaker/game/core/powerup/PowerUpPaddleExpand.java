/*
 * Positive power-up that, on any step where its state is csPickedUp, calls applyExtension with +1
 * on the level paddle for a time built from the player's profile, then runs the inherited step.
 */
package com.evvitro.games.brickbreaker.game.core.powerup;

import com.evvitro.games.Enums;
import com.evvitro.games.lib.texture.Frame;

public class PowerUpPaddleExpand extends PowerUp {

    //Rendering
    @Override
    public Frame frame() {
        return levelInst().gameTexture.frameGroups.get(3).frames.get(14);
    }

    //Behavior
    @Override
    public boolean iterateByDelta(float delta) {
        if (state == Enums.CollectableState.csPickedUp) {
            // Time = upgrade value × 7.5 × (1.1 if the tablet is owned, else 1.0) × gift
            // multiplier; for example 2.0 × 7.5 × 1.1 × 1.0 = 16.5.
            levelInst().paddle.applyExtension(1, levelInst().profile.upgrades.currentDerivedValueOfUpgrade(Enums.UpgradeType.utGeneralPositivePowerUpTime) * 7.5f * (levelInst().profile.upgrades.isTabletAcquired(Enums.TabletType.ttIncreasedPositivePowerUpTime) ?1.1f:1.0f)*levelInst().profile.giftManager.positivePowerUpTimeMultiplier);
        }
        return super.iterateByDelta(delta);
    }

}
