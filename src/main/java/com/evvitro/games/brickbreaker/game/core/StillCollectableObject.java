/*
 * Game object type that adds a ballCollision hook on top of GameObject.
 */
package com.evvitro.games.brickbreaker.game.core;

public interface StillCollectableObject extends GameObject {
    
    public void ballCollision();
    
}
