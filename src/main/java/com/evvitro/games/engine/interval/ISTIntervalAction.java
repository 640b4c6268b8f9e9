/*
 * Callback that STInterval.update calls each time its schedule elapses.
 */
package com.evvitro.games.engine.interval;

public interface ISTIntervalAction {
    void doAction();
}
