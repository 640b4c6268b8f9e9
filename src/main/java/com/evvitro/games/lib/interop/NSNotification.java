package com.evvitro.games.lib.interop;

/**
 * Notification carrying a userInfo dictionary.
 */
public class NSNotification {
    public NSMutableDictionary<String, Object> userInfo = new NSMutableDictionary<String, Object>();
}
