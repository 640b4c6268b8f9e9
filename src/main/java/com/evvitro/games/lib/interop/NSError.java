package com.evvitro.games.lib.interop;

/**
 * Error object; only used as a parameter type.
 */
public class NSError {
}
