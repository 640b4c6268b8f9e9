/*
 * Holds a static rate-dialog entry point that takes an Android Context and returns nothing.
 */
package com.evvitro.games.engine.app;

import android.content.Context;

public class STAppRater {
    public static void showRateDialog(Context context) {
    }
}
