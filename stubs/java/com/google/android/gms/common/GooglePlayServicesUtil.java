// Stand-in for the Play services availability check (Play services are not served): the push
// stand-in is always there, so it answers 0 (available).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }

    /** Whether the user can fix the error. */
    public static boolean isUserRecoverableError(int resultCode) {
        // Always false; the real one is true for missing or outdated services.
        return false;
    }

    /** The error dialog. */
    public static Dialog getErrorDialog(int resultCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Google Play services error " + resultCode).create();
    }
}
