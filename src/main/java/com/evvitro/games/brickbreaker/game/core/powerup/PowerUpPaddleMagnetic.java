/*
 * Positive power-up that, on any step where its state is csPickedUp, gives the level paddle a ball
 * magnet for a fixed 8.0, then runs the inherited step.
 */
package com.evvitro.games.brickbreaker.game.core.powerup;

import com.evvitro.games.Enums;
import com.evvitro.games.lib.texture.Frame;

public class PowerUpPaddleMagnetic extends PowerUp {

    //Rendering
    @Override
    public Frame frame() {
        return levelInst().gameTexture.frameGroups.get(3).frames.get(16);
    }

    //Behavior
    @Override
    public boolean iterateByDelta(float delta) {
        if (state == Enums.CollectableState.csPickedUp) {
            // Unlike the other paddle power-ups here, this time is constant and not scaled by
            // upgrades.
            levelInst().paddle.applyBallMagnetForTime(8.0f);
        }
        return super.iterateByDelta(delta);
    }

}
