/*
 * Places one brick on a path by adding its fixed offset to the controller's shared position and
 * turning that distance into a point between two nodes.
 */
package com.evvitro.games.brickbreaker.game.core;

import com.badlogic.gdx.math.Vector2;
import com.evvitro.games.brickbreaker.game.core.brick.Brick;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.box2dex.Box2DEx;

public class TrackBrick {
    Track track;
    Brick brick;
    float initialTrackPosition;

    public TrackBrick initWithBrick(Brick aBrick, float aInitialTrackPosition, Track aTrack) {
        brick = aBrick;
        initialTrackPosition = aInitialTrackPosition;
        track = aTrack;
        return this;
    }

    public Vector2 moveBrick() {
        float pos = initialTrackPosition + track.controller.position;
        float len = track.controller.length;

        // The wrap happens only once. With offset 30, controller position 80 and length 100, pos
        // is 110, which becomes 10.
        if (pos < 0) {
            pos += len;
        } else if (pos > len) {
            pos -= len;
        }
        // track is kept from the previous call, so the walk to the segment holding pos is usually
        // short. The result lies in the shared P.V2_tmp_1.
        while (pos < track.trackPosition) {
            track = track.prevTrack;
        }
        while (pos > track.trackPosition + track.trackLength) {
            track = track.nextTrack;
        }
        Vector2 res = Box2DEx.b2Lerp(P.V2_tmp_1, track.worldPosition(P.V2_tmp_2), track.nextTrack.worldPosition(P.V2_tmp_3), (pos - track.trackPosition) / track.trackLength);
        brick.moveTo(res);
        return res;
    }

}
