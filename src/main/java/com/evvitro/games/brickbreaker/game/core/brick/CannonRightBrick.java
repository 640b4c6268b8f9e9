/*
 * Cannon brick variant whose direction is the unit vector (1, 0), written into the caller's point.
 */
package com.evvitro.games.brickbreaker.game.core.brick;

import com.evvitro.games.lib.util.FloatPoint;

public class CannonRightBrick extends CannonBrick {
    public FloatPoint getDirection(FloatPoint res) {
        return res.set(1, 0);
    }
}
