/*
 * Game object that exposes an ElevationHandler.
 */
package com.evvitro.games.brickbreaker.game.core;

public interface ElevatingObject extends GameObject
{
    public ElevationHandler getElevationHandler();
}
