package com.welvatro.demo.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.Toast;

import com.welvatro.util.Log;
import com.welvatro.util.ResourceProxy;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

import java.util.Locale;

/**
 * Manages a GoogleApiClient connection to the Wearable API that is dropped after a period without use.
 */
public abstract class GAPIConnectionManager implements GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener {

  private static final String LOG_ID = "GAPIConnectionManager";

  private static final int TIMEOUT_DELAY_IN_MS = 5 * 60 * 1000;

  protected final GoogleApiClient gglClient;
  protected final Handler handler;
  protected final Object tokenObject = new Object();
  protected boolean connecting;

  private static boolean showingDialog = false;

  public GAPIConnectionManager(final Context context) {

    // Always use the application context, so that we register "global" callbacks that
    // persist across activity changes.
    final Context appContext = context.getApplicationContext();

    gglClient = new GoogleApiClient.Builder(appContext)
        .addApi(Wearable.API)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .build();

    handler = new Handler();
  }

  protected abstract void onConnectionSuccess(GoogleApiClient apiClient, Bundle bundle);

  protected abstract void onConnectionFailure(ConnectionResult result);

  public void asyncConnect() {

    if (!connecting && !gglClient.isConnecting() && !gglClient.isConnected()) {
      Log.d(LOG_ID, "Connecting to GAPI");
      connecting = true;
      gglClient.connect();
    } else if (gglClient.isConnected()) {
      Log.d(LOG_ID, "Already connected, re-posting success notification.");
      handler.post(new Runnable() {
        @Override
        public void run() {
          onConnectionSuccess(gglClient, null);
        }
      });
    } else {
      Log.d(LOG_ID, "Still connecting -- no effect");
    }
  }

  public void disconnect() {
    Log.d(LOG_ID, "Disconnecting from GAPI");
    connecting = false;
    stopTimer();
    gglClient.disconnect();
  }

  /**
   * Checks if Play Services are available and up to date.
   * If an overridden dialog text string has been packaged for display, it makes sure a non-null dialog text string is
   * associated with the status to be displayed. If otherwise, the standard Play Services dialog is displayed.
   *
   * @param activity Activity to use to launch the Dialog ("as a descendant of")
   * @return true if Play Services are available, false if not.
   */
  public static boolean ensurePlayServicesAvailable(Activity activity) {

    Context ctx = activity.getApplicationContext();
    GoogleApiAvailability gaa = GoogleApiAvailability.getInstance();
    int status = gaa.isGooglePlayServicesAvailable(activity);
    boolean resolvable = false;

    if ((status != ConnectionResult.SUCCESS)
        && gaa.isUserResolvableError(status)) {

      // Optional title to use for the dialog, typically the product name
      String errorDialogTitle = getGMSUpdateTitleOverride(ctx);

      // If an error dialog override has been packaged in, use it.
      String errorDialogText = null;
      resolvable = getShouldOverrideGMSDialog(status);
      if (resolvable) {
        // Set error dialog text override.
        errorDialogText = getGMSUpdateTextOverride(ctx);
        if (errorDialogText == null) {
          Log.i(LOG_ID, "No PS dialog text, not overriding.");
          resolvable = false;
        }
      }

      Dialog dialog;
      if (resolvable) {
        dialog = getGMSUpdateOverrideDialog(activity, gaa, errorDialogText);
      } else {
        dialog = gaa.getErrorDialog(activity, status, -1, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface di) {
            gaa.showErrorNotification(ctx, status);
          }
        });
      }

      // Apply any title override
      if (errorDialogTitle != null) dialog.setTitle(errorDialogTitle);

      if (!showingDialog) {
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface di) {
            showingDialog = false;
          }
        });
        dialog.show();
        showingDialog = true;
      }
    }

    return (status == ConnectionResult.SUCCESS)
        || (status == ConnectionResult.SERVICE_UPDATING)
        || (status == ConnectionResult.TIMEOUT);
  }

  /**
   * Returns a dialog that replaces the standard GMS update dialog text.
   */
  protected static Dialog getGMSUpdateOverrideDialog(final Activity activity, final GoogleApiAvailability gaa,
      String text) {
    final Context ctx = activity.getApplicationContext();
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        showingDialog = false;
        try {
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
          activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
          Toast.makeText(ctx, "Couldn't launch Play Store; Please update GMS", Toast.LENGTH_LONG).show();
          gaa.showErrorNotification(ctx, -1);
        }
      }
    });
    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        gaa.showErrorNotification(ctx, -1);
        showingDialog = false;
      }
    });
    builder.setMessage(text);
    return builder.create();
  }

  /**
   * Returns (possibly null) our custom "title" of the standard "You should really update GMS" dialog.
   */
  protected static String getGMSUpdateTitleOverride(Context ctx) {
    final String appName = MiscHelper.getAppName(ctx, false);
    // The default app name keeps the standard title.
    if ("CM Demo".equals(appName)) {
      return null;
    }
    return appName;
  }

  /**
   * Returns (possibly null) our custom text of the standard "You should really update GMS" dialog.
   */
  protected static String getGMSUpdateTextOverride(Context ctx) {
    String text = null;
    try {
      text = ctx.getString(ResourceProxy.getStringRes("play_services_dialog_text"));
    } catch (IllegalAccessException | NoSuchFieldException e) {
      // Ignore. A missing string is normal for apps that have not packaged it
      // and will cause the default Google Play services dialog to be shown.
    }
    return text;
  }

  /**
   * Returns whether we override the standard "You should really update GMS" dialog. <br>
   * Override the dialog only for SERVICE_MISSING, SERVICE_VERSION_UPDATE_REQUIRED and SERVICE_DISABLED.
   */
  protected static boolean getShouldOverrideGMSDialog(int status) {
    return (status == ConnectionResult.SERVICE_MISSING
        || status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
        || status == ConnectionResult.SERVICE_DISABLED);
  }

  public boolean isConnected() {

    // every time someone calls this, they need the connection!
    if (gglClient.isConnected()) {
      stopTimer();
      startTimer();
      return true;
    }

    stopTimer();
    return false;
  }

  protected void startTimer() {
    handler.postAtTime(new DisconnectSignal(), tokenObject, SystemClock.uptimeMillis() + TIMEOUT_DELAY_IN_MS);
  }

  protected void stopTimer() {
    handler.removeCallbacksAndMessages(tokenObject);
  }

  protected class DisconnectSignal implements Runnable {
    @Override
    public void run() {
      disconnect();
    }
  }

  @Override
  public void onConnected(Bundle bundle) {
    connecting = false;
    startTimer();

    onConnectionSuccess(gglClient, bundle);
  }

  @Override
  public void onConnectionSuspended(int reasonCode) {
    Log.w(LOG_ID, "G.API connection suspended, reason code: " + reasonCode);
  }

  @Override
  public void onConnectionFailed(ConnectionResult result) {
    connecting = false;
    Log.w(LOG_ID, String.format(Locale.ROOT, "G.API connection failed: %d %s", result.getErrorCode(),
        result.getErrorMessage()));
    stopTimer();
    onConnectionFailure(result);
  }

}
