// Stand-in for com.google.android.gms.games.AchievementsClient (Play Games Services, not served here).
package com.google.android.gms.games;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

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

    /**
     * Stands in for Play Games' achievements screen (getAchievementsIntent): a dialog listing each
     * achievement held, by id, as "unlocked" or with its steps, also written to the log.
     */
    public void showAchievements(Activity activity) {
        Map<String, String> list = new TreeMap<String, String>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String key = entry.getKey();
            if (key.startsWith("unlocked:")) {
                list.put(key.substring(9), "unlocked");
            } else if (key.startsWith("steps:") && !list.containsKey(key.substring(6))) {
                list.put(key.substring(6), entry.getValue() + " steps");
            }
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : list.entrySet()) {
            if (text.length() > 0) text.append('\n');
            text.append(entry.getKey()).append(": ").append(entry.getValue());
        }
        if (list.isEmpty()) text.append("No achievements yet");
        Log.i("PlayGames", "Achievements:\n" + text);
        new AlertDialog.Builder(activity).setTitle("Achievements").setMessage(text.toString())
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
