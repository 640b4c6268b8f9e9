/*
 * Describes one end of a segment between track nodes: the start point, a direction vector and the
 * segment length, as filled in by TrackController.
 */
package com.evvitro.games.brickbreaker.game.core;

import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.util.FloatPoint;

public class TrackLink {

    public float length;
    public FloatPoint origo = P.floatPointPWP.next();
    public FloatPoint vector = P.floatPointPWP.next();

    public TrackLink initWithOrigo(FloatPoint aOrigo, FloatPoint aVector, float aLength) {
        origo.set(aOrigo);
        vector.set(aVector);
        length = aLength;
        return this;
    }
}
