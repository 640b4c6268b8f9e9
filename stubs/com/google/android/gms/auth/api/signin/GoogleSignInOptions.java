// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInOptions (Google Play services auth, not served here).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What a sign-in asks for: here only the scopes the account is to grant.
 */
public class GoogleSignInOptions {
    /** Signs in to Play Games; asks for no extra scope. */
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(new LinkedHashSet<Scope>());

    final Set<Scope> scopes;

    private GoogleSignInOptions(Set<Scope> scopes) {
        this.scopes = Collections.unmodifiableSet(scopes);
    }

    public static final class Builder {
        private final Set<Scope> scopes;

        public Builder(GoogleSignInOptions options) {
            scopes = new LinkedHashSet<Scope>(options.scopes);
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope);
            Collections.addAll(this.scopes, scopes);
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(new LinkedHashSet<Scope>(scopes));
        }
    }
}
