/*
 * Index-aware factory: create(i) builds the element for array slot i.
 */
package com.evvitro.games.engine.core;

public  abstract class  ObjectArrayInitiator<T>{
    public abstract T create(int i);
}
