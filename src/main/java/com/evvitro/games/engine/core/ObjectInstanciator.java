/*
 * Factory callback that the pool constructors call once per slot to build each element.
 */
package com.evvitro.games.engine.core;

public abstract class ObjectInstanciator<T> {

    public abstract T createNewInstance();
}
