// Stand-in for Play Services' Scope (com.google.android.gms.common.api); Play Services is not rebuilt.
package com.google.android.gms.common.api;

public final class Scope {
    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }

    public String getScopeUri() {
        return uri;
    }
}
