/*
 * Empty helper class with no members, state or behaviour.
 */
package com.evvitro.games.engine.core;

public class STHelpers {
}
