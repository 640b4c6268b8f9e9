/*
 * Mine-level power-up that, when picked up, adds one use to the level's action bar if there is one
 * and plays the collect sound.
 */
package com.evvitro.games.brickbreaker.game.core.powerup;

import com.evvitro.games.Enums;
import com.evvitro.games.lib.texture.Frame;

public class PowerUpLevelMineInventory extends PowerUp 
{
    
    public PowerUpLevelMineInventory ()
    {
        super();
    }
    
    @Override
    public Frame frame()
    {
        return this.levelInst().gameTexture.frameGroups.get(3).frames.get(8);
    }
    
    @Override
    public boolean iterateByDelta(float delta) 
    {
        if (this.state == Enums.CollectableState.csPickedUp)
        {
            // Any exception from these calls is caught and ignored, so super.iterateByDelta still
            // runs and tears the power-up down.
            try {
                if (this.levelInst().actionBar != null)
                {
                    this.levelInst().actionBar.setUseCount(this.levelInst().actionBar.useCount() + 1);
                }
            
                this.levelInst().playSound("PowerUp-Collect");
                
            } 
            catch (Exception e){}
        }
        return super.iterateByDelta(delta);
    }
}
