/*
 * Crystal brick variant with direction (1, 0), taken from Util's point pool, and an angle of zero.
 */
package com.evvitro.games.brickbreaker.game.core.brick;

import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public class CrystalHorzBrick extends CrystalBrick {

    @Override
    public FloatPoint getDirection() {
        return Util.FloatPointMakePool( 1, 0 );
    }

    @Override
    public float getAngle() {
        return 0;
    }
}
