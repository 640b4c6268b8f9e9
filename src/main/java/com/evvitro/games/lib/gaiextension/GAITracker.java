/*
 * Declares a tracker whose constructor and send(Map) both have empty bodies.
 */
package com.evvitro.games.lib.gaiextension;

import java.util.Map;

public class GAITracker {
    public GAITracker() {

    }

    public void send(Map<String, String> args) {
    }
}
