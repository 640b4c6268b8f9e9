/*
 * Callbacks for a falling pickup that meets the paddle or passes the bottom border.
 */
package com.evvitro.games.brickbreaker.game.core.collectable;

import com.evvitro.games.brickbreaker.game.core.GameObject;

public interface FallingCollectableObject extends GameObject {
    void paddleCollision();
    void bottomCollision();
}
