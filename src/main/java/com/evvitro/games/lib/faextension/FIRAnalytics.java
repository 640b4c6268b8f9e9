/*
 * Offers a static analytics event call whose body does nothing with its arguments.
 */
package com.evvitro.games.lib.faextension;

import com.evvitro.games.lib.interop.NSDictionary;

public class FIRAnalytics {
    public static void sendEventsWithCategory(String category, String action, NSDictionary<String, String> args) {
    }
}
