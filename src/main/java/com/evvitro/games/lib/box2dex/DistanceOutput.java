package com.evvitro.games.lib.box2dex;

/** Result of {@link Distance#distance}: the distance between the two shapes (0 when they overlap). */
public class DistanceOutput {
    /**
     * Package-private: written only by Distance.distance, read through getDistance.
     */
    float distance;

    public float getDistance() {
        return distance;
    }
}
