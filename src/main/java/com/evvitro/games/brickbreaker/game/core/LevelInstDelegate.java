/*
 * Methods an owner implements to show inventory and challenge difficulty text.
 */
package com.evvitro.games.brickbreaker.game.core;

public interface LevelInstDelegate {
    public void displayInventory();
    public float inventoryDisplayIteration();
    public void displayChallengeDifficulty(boolean showDifficulty, String text);
}
