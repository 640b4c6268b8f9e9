// Stand-in for com.google.android.gms.games.AchievementsClient (Play Games Services, not served here).
package com.google.android.gms.games;

import android.content.SharedPreferences;

/**
 * Achievement progress kept in the app's preferences: whether each is unlocked and the most steps
 * reached (steps never go back).
 */
public class AchievementsClient {
    private final SharedPreferences prefs;

    AchievementsClient(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public void unlock(String id) {
        prefs.edit().putBoolean("unlocked:" + id, true).apply();
    }

    public void setSteps(String id, int numSteps) {
        if (numSteps > prefs.getInt("steps:" + id, 0)) prefs.edit().putInt("steps:" + id, numSteps).apply();
    }
}
