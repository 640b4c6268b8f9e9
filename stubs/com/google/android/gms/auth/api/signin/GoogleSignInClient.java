// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient (Google Play services auth, not served here).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Signs in without a network: the account is a local stand-in user of this install, with an id
 * made on the first sign-in and kept in the app's preferences, so later starts get the same one.
 * Every scope the options ask for is granted.
 */
public class GoogleSignInClient {
    private static final String PREFS = "gms_signin_standin";
    private static final String KEY_ID = "account_id";
    static final String LOCAL_PLAYER_NAME = "Local player";

    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_ID, id).commit();
        }
        // Never fails here; the real silentSignIn fails when no account has signed in before.
        return Tasks.forResult(new GoogleSignInAccount(id, LOCAL_PLAYER_NAME, options.scopes));
    }
}
