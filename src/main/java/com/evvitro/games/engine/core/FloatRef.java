/*
 * Holds a mutable float. set returns this, so an update can be chained or returned inline.
 */
package com.evvitro.games.engine.core;

public class FloatRef {
    public FloatRef(float param){
        value = param;
    }

    public float value;

    public FloatRef set(float param){
        value = param;
        return this;
    }
}
