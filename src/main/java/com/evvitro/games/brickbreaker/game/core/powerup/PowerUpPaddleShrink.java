/*
 * Negative power-up that, on any step where its state is csPickedUp, calls applyExtension with -3
 * on the level paddle, then runs the inherited step.
 */
package com.evvitro.games.brickbreaker.game.core.powerup;

import com.evvitro.games.Enums;
import com.evvitro.games.lib.texture.Frame;

public class PowerUpPaddleShrink extends PowerUpNegative {

    //Rendering
    @Override
    public Frame frame() {
        return levelInst().gameTexture.frameGroups.get(3).frames.get(17);
    }

    //Behavior
    @Override
    public boolean iterateByDelta(float delta) {
        if (state == Enums.CollectableState.csPickedUp) {
            // The time is the negative power-up time upgrade value times 10, for example 0.8 × 10
            // = 8.0.
            levelInst().paddle.applyExtension(-3, levelInst().profile.upgrades.currentDerivedValueOfUpgrade(Enums.UpgradeType.utGeneralNegativePowerUpTime) * 10.0f);
        }
        return super.iterateByDelta(delta);
    }

}
