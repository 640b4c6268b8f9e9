/*
 * Declares an object that writes its position into a caller-supplied FloatPoint.
 */
package com.evvitro.games.lib.particles;

import com.evvitro.games.lib.util.FloatPoint;

public interface PositionedObject {
    public FloatPoint position( FloatPoint _pos);
}
