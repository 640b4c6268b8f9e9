/*
 * Crystal brick variant with direction (0, 1), taken from Util's point pool, and a quarter-turn
 * angle that matches that vertical direction.
 */
package com.evvitro.games.brickbreaker.game.core.brick;

import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public class CrystalVertBrick extends CrystalBrick {

    @Override
    public FloatPoint getDirection() {
        return Util.FloatPointMakePool( 0, 1 );
    }

    @Override
    public float getAngle() {
        // quarter turn (pi / 2)
        return 1.5707964f;
    }
}
