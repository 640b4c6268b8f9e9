package com.evvitro.games.lib.interop;

/**
 * Notification settings; only used as a parameter type of the app delegate.
 */
public class UIUserNotificationSettings {
}
