/*
 * Callback through which game code reports named achievement progress.
 */
package com.evvitro.games.brickbreaker.game.core;

public interface ProfileDelegate {
    public void reportAchievement(String achievementName, float percentComplete);
}
