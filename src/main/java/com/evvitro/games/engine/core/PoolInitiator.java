/*
 * Per-slot initialisation contract: init takes a slot index and returns a PoolInitiator.
 */
package com.evvitro.games.engine.core;

public interface PoolInitiator {
  PoolInitiator init(int i);
}
