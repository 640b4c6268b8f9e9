/*
 * Damaging object that is also told which damagable object it has just damaged.
 */
package com.evvitro.games.brickbreaker.game.core;

public interface DamagingFeedbackObject extends DamagingObject
{
    public void objectDamaged(DamagableObject obj);
}
