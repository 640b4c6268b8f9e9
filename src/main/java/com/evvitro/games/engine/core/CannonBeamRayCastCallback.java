/*
 * Measures how far a cannon beam reaches from its owner brick by casting two parallel Box2D rays
 * along one maximum vector, one ray from each stored offset. castRay runs both casts with this
 * object as the callback, which records the nearest accepted hit in beamPosition and in slot
 * beamIndex of the fixture and brick arrays. castRay then merges the two lengths into beamLength
 * and leaves a chosen brick in slot 0. saveToData and loadFromData write and read the offsets, the
 * max vector and the length in the same order.
 */
package com.evvitro.games.engine.core;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.RayCastCallback;
import com.evvitro.games.brickbreaker.game.core.brick.Brick;
import com.evvitro.games.lib.box2dex.Box2DEx;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.util.Util;

public class CannonBeamRayCastCallback implements RayCastCallback {

    public float beamMaxLengthDeviance;
    public int beamIndex;

    public Brick ownerBrick;
    public Vector2[] beamOffsets;
    public Vector2 beamMaxVector;
    public float beamLength;
    public Fixture[] beamFixtures;
    public Brick[] beamBricks;
    public Vector2 beamPosition;
    
    public CannonBeamRayCastCallback (Brick brick, Vector2 offset0, Vector2 offset1, Vector2 vector) {
        beamOffsets = F.newArray(new Vector2[2]);
        beamMaxVector = P.vector2PWP.next();
        beamPosition = P.vector2PWP.next();
        beamFixtures = new Fixture[2];
        beamBricks = new Brick[2];

        ownerBrick = brick;
        beamOffsets[0].set(offset0);
        beamOffsets[1].set(offset1);
        // Spacing between the two ray origins. castRay compares it with the gap between the two
        // ray lengths when each ray hit a different brick.
        beamMaxLengthDeviance = M.hypotf(beamOffsets[1].x - beamOffsets[0].x, beamOffsets[1].y - beamOffsets[0].y);
        beamMaxVector.set(vector);
    }

    public CannonBeamRayCastCallback(Brick brick, NSData data, IntRef i) {
        beamOffsets = F.newArray(new Vector2[2]);
        beamMaxVector = P.vector2PWP.next();
        beamPosition = P.vector2PWP.next();
        beamFixtures = new Fixture[2];
        beamBricks = new Brick[2];

        ownerBrick = brick;
        loadFromData(data, i);
    }

    /**
     * Box2D clips the ray to any fraction returned here, so only closer fixtures are reported
     * afterwards. The values left in beamPosition and in the slots therefore come from the nearest
     * accepted hit, while -1 makes the ray ignore a fixture.
     */
    @Override
    public float reportRayFixture(Fixture fixture, Vector2 point, Vector2 normal, float fraction) {
        // Category 1 fixtures stop the beam without being bricks. The end point moves to the hit
        // and the slot's fixture and brick are cleared.
        if (fixture.getFilterData().categoryBits == 1) {
            beamPosition.set(point);
            beamFixtures[beamIndex] = null;
            beamBricks[beamIndex] = null;
            return fraction;
        } else if (fixture.getFilterData().categoryBits == 2) {
            final Body rayHitBody = fixture.getBody();
            final Brick rayHitBrick = (Brick) Box2DEx.getBodyObject(rayHitBody);
            // The owner brick and bricks with groundLayer above 0 are passed through, so a beam
            // neither hits its own cannon nor those layers.
            if (rayHitBrick == ownerBrick || rayHitBrick.groundLayer() > 0) {
                return -1.0f;
            } else {
                beamPosition.set(point);
                beamFixtures[beamIndex] = fixture;
                beamBricks[beamIndex] = rayHitBrick;
                return fraction;
            }
        } else {
            return -1.0f;
        }
    }

    public void castRay() {
        float[] fractions = new float[2];
        for (beamIndex = 0; beamIndex < 2; beamIndex++) {
            Vector2 startPos = ownerBrick.worldPosition(P.V2.next()).add(beamOffsets[beamIndex]);
            // beamPosition is preset to the full-length end point, so a ray that hits nothing
            // keeps the whole max vector as its length.
            beamPosition.set(P.V2.next(startPos).add(beamMaxVector));
            beamFixtures[beamIndex] = null;
            beamBricks[beamIndex] = null;
            ownerBrick.levelInst().world.rayCast(this, startPos, beamPosition);
            beamPosition.sub(startPos);
            // Length is the start-to-end distance divided by 0.005. For example, a max vector of
            // (0, 1) with no hit gives 1 / 0.005 = 200.
            fractions[beamIndex] = beamPosition.len() / 0.005f;
        }

        // If ray 1 hit no brick, ray 0's length is used as-is, together with whatever brick ray 0
        // stored in slot 0.
        if (beamBricks[1] == null) {
            beamLength = fractions[0];
            return;
        }

        int betterRay;
        // If only ray 1 hit a brick, ray 1 wins. If both rays hit the same brick, slot 0 is kept
        // with the mean length. If they hit different bricks, Util.isGTZeroF is applied to the
        // length gap minus the spacing: either the shorter ray wins, or the mean length is kept
        // with both bricks left in place.
        if (beamBricks[0] == null) {
            betterRay = 1;
        } else if (beamBricks[1] == beamBricks[0]) {
            betterRay = 0;
            fractions[0] = (fractions[0] + fractions[1]) * 0.5f;
        } else {
            if (Util.isGTZeroF(M.fabsf(fractions[1] - fractions[0]) - beamMaxLengthDeviance)) {
                betterRay = fractions[0] < fractions[1] ? 0 : 1;
            } else {
                beamLength = (fractions[0] + fractions[1]) * 0.5f;
                return;
            }
        }

        // The winning hit is copied into slot 0, so callers read a single hit from slot 0 and slot
        // 1 is cleared below.
        if (betterRay == 1) {
            beamFixtures[0] = beamFixtures[1];
            beamBricks[0] = beamBricks[1];
        }
        // Rebuilds the world end point from the owner position plus the max vector's direction,
        // scaled to the winning length. Ray offsets are not added here.
        beamPosition.set(beamMaxVector).nor();
        beamPosition.scl(fractions[betterRay] * 0.005f);
        beamPosition.add(ownerBrick.worldPosition(P.V2.next()));
        beamLength = fractions[betterRay];
        beamFixtures[1] = null;
        beamBricks[1] = null;
    }
    
    /**
     * Reads fields at the cursor i in the order saveToData writes them. The spacing is not stored
     * and is recomputed from the loaded offsets.
     */
    public void loadFromData(NSData data, IntRef i) {
        data.getBytes(beamOffsets, i, F.sizeof(beamOffsets));
        beamMaxLengthDeviance = M.hypotf(beamOffsets[1].x - beamOffsets[0].x, beamOffsets[1].y - beamOffsets[0].y);
        beamMaxVector = data.getBytes(beamMaxVector, i, F.sizeof(beamMaxVector));
        beamLength = data.getBytes(beamLength, i, F.sizeof(beamLength));
    }

    /**
     * The append order must match loadFromData, or a reload would misread every later field.
     */
    public void saveToData(NSMutableData data) {
        data.appendBytes(beamOffsets, F.sizeof(beamOffsets));
        data.appendBytes(beamMaxVector, F.sizeof(beamMaxVector));
        data.appendBytes(beamLength, F.sizeof(beamLength));
    }
}
