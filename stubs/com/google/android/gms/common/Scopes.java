// Stand-in for Play Services' Scopes (com.google.android.gms.common); Play Services is not rebuilt.
package com.google.android.gms.common;

public final class Scopes {
    public static final String DRIVE_FILE = "https://www.googleapis.com/auth/drive.file";
    public static final String DRIVE_APPFOLDER = "https://www.googleapis.com/auth/drive.appdata";

    private Scopes() {
    }
}
