// Stand-in for com.google.android.gms.games.Games (Play Games Services, not served here).
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.File;

/**
 * Entry to the Play Games clients of a signed-in account. Everything is kept on this machine, in
 * a folder per account under the app's files dir.
 */
public final class Games {
    private Games() {
    }

    private static File playerFolder(Activity activity, GoogleSignInAccount account) {
        return new File(new File(activity.getFilesDir(), "play_games"), account.getId());
    }

    public static SnapshotsClient getSnapshotsClient(Activity activity, GoogleSignInAccount account) {
        return new SnapshotsClient(new File(playerFolder(activity, account), "snapshots"));
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient(activity.getSharedPreferences("play_games_achievements_" + account.getId(), Activity.MODE_PRIVATE));
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        // The account is ignored here, so every account shares the same empty leaderboards.
        return new LeaderboardsClient();
    }
}
