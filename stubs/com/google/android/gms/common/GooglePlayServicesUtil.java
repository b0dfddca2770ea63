// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil: a plain
// replacement that reports the services as available, so the Google sign-in button shows.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** There is nothing to install or update here, so no dialog is shown. */
    public static boolean showErrorDialogFragment(int errorCode, Activity activity, int requestCode) {
        return false;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .create();
    }
}
