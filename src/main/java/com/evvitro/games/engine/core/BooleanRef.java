/*
 * Holds a mutable boolean, so a callee can pass a flag back through an argument.
 */
package com.evvitro.games.engine.core;

public class BooleanRef {
    public boolean value=false;

    public BooleanRef(boolean v){
        value = v;
    }
}
