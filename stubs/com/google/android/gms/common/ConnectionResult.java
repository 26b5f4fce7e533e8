// Stand-in for Play Services' ConnectionResult (com.google.android.gms.common); Play Services is not rebuilt.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private ConnectionResult() {
    }
}
