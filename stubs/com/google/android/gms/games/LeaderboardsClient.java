// Stand-in for com.google.android.gms.games.LeaderboardsClient (Play Games Services, not served here).
package com.google.android.gms.games;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

/**
 * Leaderboards of this machine. No score is ever submitted to them, so they hold nothing.
 */
public class LeaderboardsClient {
    LeaderboardsClient() {
    }

    /**
     * Stands in for Play Games' leaderboards screen (getAllLeaderboardsIntent): a dialog saying
     * there are no scores, also written to the log.
     */
    public void showAllLeaderboards(Activity activity) {
        Log.i("PlayGames", "Leaderboards: no scores");
        new AlertDialog.Builder(activity).setTitle("Leaderboards").setMessage("No scores yet")
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
