/*
 * Negative power-up that, on any step where its state is csPickedUp, drains 1.0 of charge from the
 * level paddle and plays a sound, then defers to the inherited PowerUpNegative step.
 */
package com.evvitro.games.brickbreaker.game.core.powerup;

import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.Paddles.ChargablePaddle;
import com.evvitro.games.lib.texture.Frame;

public class PowerUpPaddleDischarge extends PowerUpNegative {

    //Rendering
    @Override
    public Frame frame() {
        return levelInst().gameTexture.frameGroups.get(3).frames.get(13);
    }

    //Behavior
    @Override
    public boolean iterateByDelta(float delta) {
        if (state == Enums.CollectableState.csPickedUp) {
            // A paddle that is not a ChargablePaddle gets no effect and no sound.
            if (levelInst().paddle instanceof ChargablePaddle) {
                ((ChargablePaddle)levelInst().paddle).applyCharge(-1.0f);
                levelInst().playSound("PowerUp-Paddle-Discharge");
            }
        }
        return super.iterateByDelta(delta);
    }

}
