/*
 * Abstract generic factory whose single method subclasses implement to create a new T.
 */
package com.evvitro.games.engine.core;

public abstract class ObjectPoolInstanciator<T> {
    public abstract T createNewInstance();
}
