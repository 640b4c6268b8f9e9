/*
 * Declares one callback that reports the application's state as text.
 */
package com.evvitro.games.lib.faextension;

public interface FIRAnalyticsDebuggerDelegate {
    String getAppState();
}
