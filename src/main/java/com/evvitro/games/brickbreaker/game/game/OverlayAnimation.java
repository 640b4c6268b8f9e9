/*
 * Declares what an overlay animation must provide: a step by elapsed time that returns a boolean,
 * drawing with a matrix and a colour, and two flags for where it is layered.
 */
package com.evvitro.games.brickbreaker.game.game;

import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.util.FloatColor;

public interface OverlayAnimation {

    boolean iterateByDelta(float elapsedTime);

    void drawWithMatrix(GLKMatrix4 matrix, FloatColor existingColor);

    boolean isOnSubMenu();

    boolean isBelowParticles();

}
