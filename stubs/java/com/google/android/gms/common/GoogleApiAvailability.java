/* Stand-in for Google Play services (no Play services here): the client connects only to the paired watch that a setting names (Watch), none by default. */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context ctx) {
        return ConnectionResult.SERVICE_MISSING;
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode != ConnectionResult.SUCCESS;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode, DialogInterface.OnCancelListener onCancel) {
        return new AlertDialog.Builder(activity).setMessage("Google Play services are missing.")
                .setOnCancelListener(onCancel).create();
    }

    public void showErrorNotification(Context ctx, int errorCode) {
    }
}
