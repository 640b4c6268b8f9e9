/*
 * Abstract predicate that an achievement's evaluate calls to decide completion.
 */
package com.evvitro.games.engine.user;

public abstract class STConditonCallback {
    public abstract boolean evaluate();
}
