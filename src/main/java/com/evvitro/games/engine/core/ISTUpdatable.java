/*
 * Single-method contract: update receives a float time step dt.
 */
package com.evvitro.games.engine.core;

public interface ISTUpdatable {
    void update(float dt );
}
