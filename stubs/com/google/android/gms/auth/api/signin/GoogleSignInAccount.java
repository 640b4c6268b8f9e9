// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (Google Play services auth, not served here).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Set;

/**
 * A signed-in account: its id, its name and the scopes it granted.
 */
public class GoogleSignInAccount {
    private final String id;
    private final String displayName;
    final Set<Scope> grantedScopes;

    GoogleSignInAccount(String id, String displayName, Set<Scope> grantedScopes) {
        this.id = id;
        this.displayName = displayName;
        this.grantedScopes = grantedScopes;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }
}
