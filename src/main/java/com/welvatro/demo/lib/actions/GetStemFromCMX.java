/*
 * Looks up a stem URL for an identifier on a remote server in the background and stores it in
 * shared preferences. doInBackground fetches the response through getStemUrl and passes it to
 * handleResult, which either returns the stem or leaves a user-facing message in errorMessage;
 * only a non-empty stem is saved. The Boolean handed to onPostExecute is true when a stem was
 * saved, false when the lookup failed, and null when an exception was thrown. resp and
 * errorMessage stay on the instance so subclasses can read them there.
 */
package com.welvatro.demo.lib.actions;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.welvatro.demo.lib.JSONLoader;
import com.welvatro.demo.lib.ApkConfig;
import com.welvatro.demo.lib.LibConstants;
import com.welvatro.util.Log;

import java.net.HttpURLConnection;

/**
 * Reach out to CMX to get the stem URL and store the URL in preferences.
 * Subclasses handle the outcome in onPostExecute().
 */
public abstract class GetStemFromCMX extends AsyncTask<Void, Void, Boolean> {
  private static final String LOG_ID = GetStemFromCMX.class.getSimpleName();

  // Base URL to reach CMX. Can be overridden in apk config with key cmxBaseUrl.
  // Always append a "/" when overriding.
  public final String cmxBaseUrl = (String)ApkConfig.get(
      "cmxBaseUrl", LibConstants.DEFAULT_CMX_BASE_URL);

  protected JSONLoader.Response resp;
  protected String errorMessage = "(unknown)";

  // CMX error codes.
  protected static final String ERROR_CODE_NO_MATCHING_ACCOUNT = "no_matching_account";
  protected static final String ERROR_CODE_NO_APK_FOR_ACCOUNT = "no_apk_for_account";
  protected static final String ERROR_CODE_NO_APK_FOR_SHORT_APK = "no_apk_for_short_apk";
  protected static final String ERROR_CODE_NO_APK_FOR_APK_ID = "no_apk_for_apk_id";
  protected static final String ERROR_CODE_INVALID_LOOKUP_STRING = "invalid_lookup_string";

  // CMX lookup methods.
  protected static final String LOOKUP_METHOD_EMAIL = "email";
  protected static final String LOOKUP_METHOD_APK_ID = "apk_id";
  protected static final String LOOKUP_METHOD_SHORT_APK = "short_apk";

  public final Context ctx;
  public final String identifier;

  public GetStemFromCMX(Context baseCtx, String identifier) {
    super();
    // Keeping the application context means the running task holds no reference to a shorter-lived
    // context such as an activity.
    ctx = baseCtx.getApplicationContext();
    this.identifier = identifier;
  }

  @Override
  protected Boolean doInBackground(Void... avoid) {
    try {
      Log.i(LOG_ID, "Will now attempt to get stem URL for " + identifier);
      resp = getStemUrl();
      // A null or empty return both count as failure here, so a stemUrl of "" is never saved.
      String stem = handleResult(resp);
      if (!TextUtils.isEmpty(stem)) {
        Log.i(LOG_ID, "Got stem URL: " + stem);
        saveStemUrl(stem);
        return true;
      }
      Log.w(LOG_ID, "Couldn't get stem URL: " + errorMessage);
      return false;
    } catch (Exception e) {
      Log.e(LOG_ID, "Exception trying to get stem URL: ", e);
      // Null is kept apart from false: errorMessage may still hold its "(unknown)" default because
      // handleResult never ran.
      return null;
    }
  }

  protected JSONLoader.Response getStemUrl() {
    return JSONLoader.loadFromUrl(cmxBaseUrl + "stemUrl" + "?lookupString=" + Uri.encode(identifier), false);
  }

  protected String handleResult(JSONLoader.Response resp) {
    String result = null;
    if (resp.statusCode == HttpURLConnection.HTTP_OK) {
      result = resp.obj != null ? resp.obj.optString("stemUrl", null) : null;
    } else if (resp.statusCode == -1) {
      errorMessage = "Cannot connect to CMX. Is the device connected?";
    }
    // This is some final validation. Obj must be non-null on success.
    if ((resp.statusCode == HttpURLConnection.HTTP_OK && result == null) ||
        (resp.statusCode != HttpURLConnection.HTTP_OK && resp.statusCode != -1)) {
      // This block runs for a 200 without stemUrl, or for any status other than 200 and -1; for
      // example, a 404 whose body has errorCode "no_apk_for_apk_id" gives the APK ID message.
      if (resp.obj == null) {
        errorMessage = "Response from CMX incomplete or not understood. Try again?";
      } else {
        // With no errorCode, the current message is the fallback, so a 200 body lacking both keys
        // yields "Error received: (unknown)".
        String code = resp.obj.optString("errorCode", errorMessage);
        if (ERROR_CODE_NO_MATCHING_ACCOUNT.equals(code)) {
          errorMessage = "No such account. Please check the email has no typos and is the correct one.";
        } else if (ERROR_CODE_NO_APK_FOR_ACCOUNT.equals(code)) {
          errorMessage = "This account has not been set up with an APK! Please contact customer service to resolve this.";
        } else if (ERROR_CODE_NO_APK_FOR_SHORT_APK.equals(code)) {
          errorMessage = "This short APK ID does not appear to be valid. Please check there are no typos.";
        } else if (ERROR_CODE_NO_APK_FOR_APK_ID.equals(code)) {
          errorMessage = "This APK ID was not found. Please check there are no typos.";
        } else if (ERROR_CODE_INVALID_LOOKUP_STRING.equals(code)) {
          errorMessage = "Your entry was not understood. Please check there are no typos.";
        } else {
          errorMessage = "Error received: " + code;
        }
      }
    }
    return result;
  }

  protected void saveStemUrl(final String stemUrl) {
    // apply() updates the in-memory preferences at once and writes to disk later, so readers see
    // the stem before the write finishes.
    ctx.getSharedPreferences(LibConstants.PREFS_NAME_CONFIG, Context.MODE_PRIVATE).edit().putString(
        LibConstants.PREFS_CMX_STEM_URL, stemUrl).apply();
  }

  @Override
  protected abstract void onPostExecute(Boolean success);
}
