package com.evvitro.games.lib.interop;

/**
 * The application object; only used as a parameter type of the app delegate.
 */
public class UIApplication {
}
