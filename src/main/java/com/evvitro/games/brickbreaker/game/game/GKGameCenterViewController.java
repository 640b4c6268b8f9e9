/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.evvitro.games.brickbreaker.game.game;

public class GKGameCenterViewController {
}
