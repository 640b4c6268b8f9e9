/*
 * Abstract base whose only method, simpleAction, has an empty body.
 */
package com.evvitro.games.engine.interval;

public abstract class STIntervalAction {
    public void simpleAction() {
        ;
    }
}
