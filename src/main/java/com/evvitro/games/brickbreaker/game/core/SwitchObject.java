/*
 * Game object that acts as a switch source and can be frozen and notified.
 */
package com.evvitro.games.brickbreaker.game.core;

public interface SwitchObject extends GameObject {
    boolean isFrozen();
    void switchDesiredStateDidChange();
}
