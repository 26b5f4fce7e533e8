// Stand-in for Play Services' GoogleApiAvailability (com.google.android.gms.common); Play Services is not
// rebuilt. It answers from whether the package com.google.android.gms is installed on the device.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class GoogleApiAvailability {
    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING;
    }

    /** A dialog whose button opens the store page of Play Services, with the result under requestCode. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        if (!isUserResolvableError(errorCode))
            return null;
        Intent install = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + GOOGLE_PLAY_SERVICES_PACKAGE));
        return new AlertDialog.Builder(activity)
                .setTitle("Get Google Play services")
                .setMessage("This app won't run without Google Play services, which are missing from your phone.")
                .setPositiveButton("Get Google Play services", (dialog, which) -> activity.startActivityForResult(install, requestCode))
                .create();
    }
}
