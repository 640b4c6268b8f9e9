/*
 * Pairs a game object with a distance and a sortValue that both initialisers set to zero.
 * Serialisation stores the object as an index into a supplied game object array, followed by the
 * distance, so loading needs the same array in the same order.
 */
package com.evvitro.games.brickbreaker.game.core;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;

public class GameObjectDistanceWrapper {

    public GameObject object;
    public float distance;
    public float sortValue;


    public GameObjectDistanceWrapper() {
    }

    public GameObjectDistanceWrapper initWithObject(GameObject anObject, float aDistance) {
        object = anObject;
        distance = aDistance;
        sortValue = 0;

        return this;
    }

    /**
     * Reads in saveToData's order: object index, then distance.
     */
    public GameObjectDistanceWrapper initFromData(NSData aData, IntRef index, NSArray<GameObject> gameObjectArray) {
        object = gameObjectArray.objectAtIndexFromData(aData, index);
        distance = aData.getBytes(distance, index);
        sortValue = 0;

        return this;
    }

    public void saveToData(NSMutableData aData, NSArray<GameObject> gameObjectArray) {
        gameObjectArray.indexOfObjectToData(object, aData);
        aData.appendBytes(distance);
    }
}
