// Stand-in for com.google.android.gms.common.api.Scope (Google Play services base, not served here).
package com.google.android.gms.common.api;

/**
 * An OAuth scope, named by its URI; two scopes with the same URI are equal.
 */
public final class Scope {
    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    public String getScopeUri() {
        return scopeUri;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Scope && ((Scope) o).scopeUri.equals(scopeUri);
    }

    @Override
    public int hashCode() {
        return scopeUri.hashCode();
    }

    @Override
    public String toString() {
        return scopeUri;
    }
}
