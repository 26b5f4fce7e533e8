// Stand-in for Play Services' GoogleAuthException (com.google.android.gms.auth); Play Services is not rebuilt.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
