// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (Google Play services auth, not served here).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    /**
     * Whether the account granted all the scopes; false for no account.
     */
    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null && account.grantedScopes.containsAll(Arrays.asList(scopes));
    }
}
