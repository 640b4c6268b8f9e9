// Stand-in for com.google.android.gms.common.Scopes (Google Play services base, not served here).
package com.google.android.gms.common;

public final class Scopes {
    /** The Drive app-data folder, where Play Games keeps saved games. */
    public static final String DRIVE_APPFOLDER = "https://www.googleapis.com/auth/drive.appdata";

    private Scopes() {
    }
}
