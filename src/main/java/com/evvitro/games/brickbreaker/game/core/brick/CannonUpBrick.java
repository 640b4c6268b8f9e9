/*
 * Cannon brick variant whose direction is the unit vector (0, -1), written into the caller's
 * point.
 */
package com.evvitro.games.brickbreaker.game.core.brick;

import com.evvitro.games.lib.util.FloatPoint;

public class CannonUpBrick extends CannonBrick {

    public FloatPoint getDirection(FloatPoint res) {
        return res.set(0, -1);
    }
}
