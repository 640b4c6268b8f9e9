/*
 * Charge power-up: on any step where its state is csPickedUp, it adds 1/3 to the level paddle's
 * charge and plays a sound, then the inherited PowerUp step runs.
 */
package com.evvitro.games.brickbreaker.game.core.powerup;

import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.Paddles.ChargablePaddle;
import com.evvitro.games.lib.texture.Frame;

public class PowerUpPaddleCharge extends PowerUp {

    //Rendering
    @Override
    public Frame frame() {
        return levelInst().gameTexture.frameGroups.get(3).frames.get(12);
    }

    //Behavior
    @Override
    public boolean iterateByDelta(float delta) {
        if (state == Enums.CollectableState.csPickedUp) {
            ((ChargablePaddle)levelInst().paddle).applyCharge(1/3.0f);
            levelInst().playSound("PowerUp-Paddle-Charge");
        }
        return super.iterateByDelta(delta);
    }

}
