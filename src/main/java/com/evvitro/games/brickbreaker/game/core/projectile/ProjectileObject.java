/*
 * Game objects that are projectiles and can be told to remove themselves.
 */
package com.evvitro.games.brickbreaker.game.core.projectile;

import com.evvitro.games.brickbreaker.game.core.GameObject;

public interface ProjectileObject extends GameObject {
    public void remove();
}
