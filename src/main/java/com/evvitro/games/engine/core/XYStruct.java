/*
 * Contract for types that can be set from an x,y pair, returning an XYStruct for chaining.
 */
package com.evvitro.games.engine.core;

public interface XYStruct {

    public XYStruct set(float x, float y);
}
