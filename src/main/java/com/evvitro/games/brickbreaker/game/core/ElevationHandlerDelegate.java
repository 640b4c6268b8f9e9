/*
 * Callbacks ElevationHandler uses to ask about and report hole transfers.
 */
package com.evvitro.games.brickbreaker.game.core;

import com.evvitro.games.brickbreaker.game.core.brick.Hole;

public interface ElevationHandlerDelegate {
    boolean canSurfaceFromHole(Hole aHole);

    void movedBetweenHolePairs();

}
