/*
 * Hosts an Android WebView as scene content and configures it from the scene's JSON object mObj.
 * init builds the widget, registers a local broadcast receiver for detection events and, when the
 * scene supplies scripts for them, starts a vision service and a voice command engine; destroy
 * stops each of these. updateProps and setVar load pages, after an optional URL override from the
 * "vars" preferences and placeholder substitution, and every load and every link followed passes
 * scrubUrl, which accepts only https: or file: URLs unless mIsOverride is set. Pages call back
 * into Java through JavaScriptBridge, registered as "_bridge_", while DAWebViewClient tracks a
 * cumulative zoom percentage that the bridge's scale methods read and save under webZoom.
 * Detection broadcasts and voice commands reach the page as scene-configured scripts run with
 * evaluateJavascript.
 */
package com.welvatro.demo.lib.widgets;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvatro.demo.lib.Config;
import com.welvatro.demo.lib.DAContent;
import com.welvatro.demo.lib.Logger;
import com.welvatro.demo.lib.MiscHelper;
import com.welvatro.demo.lib.PackageContainer;
import com.welvatro.demo.lib.VoiceCommand;
import com.welvatro.demo.lib.analytics.DeviceAnalytics;
import com.welvatro.demo.lib.analytics.ExtraAnalytics;
import com.welvatro.demo.lib.analytics.FocusAnalytics;
import com.welvatro.demo.lib.net.StudioNotifier;
import com.welvatro.util.Log;
import com.welvatro.util.SystemConfig;

import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scene content whose visible view is a WebView; every setting is read from mObj with a default,
 * and the widget is handed to the base class through mView.
 */
public class CMWebView extends CMView {
    public final static String LOG_ID = "DAContent.WebView";

    /**
     * Created in init and null until then; the broadcast receiver and the voice callback check it
     * before running scripts.
     */
    private WebView mWidget;

    /**
     * Flag to indicate that the MAINWEBVIEW URL has been overridden with a value in the vars file.
     */
    private boolean mIsOverride = false;

    // Voice Command stuff
    private VoiceCommand mVoiceCommand = null;
    /**
     * Stream volumes captured in init just before the streams are muted; destroy writes them back
     * only when mVoiceCommand is non-null, so they stay 0 and unused when voice commands were
     * never set up.
     */
    private int mRestoreRingVolume = 0;
    private int mRestoreNotificationVolume = 0;
    private int mRestoreAlarmVolume = 0;
    private int mRestoreSystemVolume = 0;
    private int mRestoreAccessibilityVolume = 0;


    /**
     * Key in the activity's private preferences holding the zoom percentage as a decimal string
     * such as "100"; the DAWebViewClient constructor seeds it and both bridge scale methods
     * overwrite it.
     */
    private static final String PREFS_WEB_ZOOM = "webZoom";

    /**
     * Only logs; the widget and every setting are created later in init.
     */
    public CMWebView() {
        Log.i(LOG_ID, "new " + CMWebView.class.getSimpleName() + "()");
    }

    /**
     * Only logs that the instance is being collected, then always defers to the superclass.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            Log.i(LOG_ID, CMWebView.class.getSimpleName() + ".finalize()");
        } finally {
            super.finalize();
        }
    }

    /**
     * Each option read from mObj falls back to the default shown, so an empty scene object gives
     * JavaScript and DOM storage on, the cache cleared, zoom controls off, file access on, and app
     * cache in the activity's cache directory.
     */
    @Override
    protected void init() {
        super.init();

        mWidget = new WebView(mActivity);

        Log.i(LOG_ID, "adding webview...");

        // clear_cache defaults to true, so each new widget starts with an empty cache unless the
        // scene sets it to false.
        if (mObj.optBoolean("clear_cache", true)) {
            mWidget.clearCache(true);
        }

        mWidget.getSettings().setJavaScriptEnabled(mObj.optBoolean("javascript_enabled", true));
        mWidget.setWebViewClient(new DAWebViewClient(this));
        mWidget.setWebChromeClient(new DAWebChromeClient(this));

        // Registered before any page is loaded, since loading happens later in updateProps or
        // setVar; page scripts reach it as window._bridge_.
        mWidget.addJavascriptInterface(new JavaScriptBridge(this), "_bridge_");

        mWidget.getSettings().setBuiltInZoomControls(mObj.optBoolean("zoom_controls", false));
        // displayZoomControls is only consulted when built-in zoom is switched on.
        if (mObj.optBoolean("zoom_controls", false)) {
            mWidget.getSettings().setDisplayZoomControls(mObj.optBoolean("displayZoomControls", false));
        }

        mWidget.getSettings().setDomStorageEnabled(mObj.optBoolean("dom_storage_enabled", true));

        // The default of 0 leaves the WebView's own initial scaling in place.
        mWidget.setInitialScale(mObj.optInt("initial_scale", 0));
        // With no_autoplay true, media waits for a user gesture; the default false lets pages
        // start playback themselves.
        mWidget.getSettings().setMediaPlaybackRequiresUserGesture(mObj.optBoolean("no_autoplay", false));

        // File access settings
        // File pages reach other origins only when the scene asks for file access.
        mWidget.getSettings().setAllowUniversalAccessFromFileURLs(mObj.optBoolean("allow_file_access", false));
        mWidget.getSettings().setAllowFileAccess(mObj.optBoolean("allow_file_access", true));

        // cache_enable defaults to true, which points the app cache at the activity's cache
        // directory.
        if (mObj.optBoolean("cache_enable", true)) {
            String cacheDirPath = mActivity.getCacheDir().getAbsolutePath();
            mWidget.getSettings().setAppCachePath(cacheDirPath);
            mWidget.getSettings().setAppCacheEnabled(true);
        }

        Log.i(LOG_ID, "***WEBVIEW DEBUG ACTIVE***");
        // setWebContentsDebuggingEnabled is static, so the debug option of the most recently
        // initialised scene applies to every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(mObj.optBoolean("debug", false));


        // Close the logger unless this is the showcase package.
        if (!TextUtils.equals(mActivity.getPackageName(), "com.welvatro.vzw.showcase")) {
            // Logger.inst is closed for every package except the one whose name is compared here.
            Logger.inst.close();
        }


        // From here the base class works with the WebView as this content's view.
        mView = mWidget;


        // Register broadcast receiver for detection events
        IntentFilter filter = new IntentFilter();
        // Each action added here has a matching case in appEventDetectionReceiver; an action added
        // without a case would reach its default branch and only log an error.
        filter.addAction("com.welvatro.demo.face-detected");
        filter.addAction("com.welvatro.demo.face-not-detected");
        filter.addAction("com.welvatro.demo.clean-gesture-detected");
        filter.addAction("com.welvatro.demo.device-contaminated");
        filter.addAction("com.welvatro.demo.long-press-gesture-detected");
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this process
        // arrive; destroy unregisters it unconditionally.
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(appEventDetectionReceiver, filter);


        // We only use VisionService if we have face-detected set up
        if (!TextUtils.isEmpty(mObj.optString("script-face-detected"))) {

            // Start up the vision service
            Intent serviceIntent = new Intent();

            // Manipulate the millis
            serviceIntent.putExtra("linger_time_millis", mObj.optInt("face-detect-linger-ms", 2000));
            // Scene values default to a 2000 ms linger time and a 20 percent minimum camera share
            // for the vision service.
            serviceIntent.putExtra("face-camera-percentage", mObj.optInt("face-detect-min-camera-percentage", 20));

            // Explicit component in this app's own package; destroy builds the same component to
            // stop the service.
            serviceIntent.setComponent(new ComponentName(mActivity.getPackageName(), "com.welvatro.demo.visionService"));
            mActivity.startService(serviceIntent);

            // Start up the Voice Command engine if it's being used
            if (!TextUtils.isEmpty(mObj.optString("script-voice-command"))) {

                // Mute the audio streams while voice commands are in use
                try {
                    // Current levels are read before muting so destroy can put them back; voice
                    // commands are only set up when script-face-detected is also non-empty.
                    AudioManager audioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
                    mRestoreRingVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                    mRestoreNotificationVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                    mRestoreAlarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
                    mRestoreSystemVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
                    mRestoreAccessibilityVolume = audioManager.getStreamVolume(AudioManager.STREAM_ACCESSIBILITY);

                    audioManager.setStreamVolume(AudioManager.STREAM_RING, -100, AudioManager.FLAG_SHOW_UI);
                    audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, -100, AudioManager.FLAG_SHOW_UI);
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, -100, AudioManager.FLAG_SHOW_UI);
                    audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, -100, AudioManager.FLAG_SHOW_UI);
                    audioManager.setStreamVolume(AudioManager.STREAM_ACCESSIBILITY, -100, AudioManager.FLAG_SHOW_UI);
                } catch (Exception e) {
                    // A failure here is only logged, and the voice command engine is still
                    // initialised below.
                    Log.i(LOG_ID, "Exception caught attempting to mute audio streams. " + e.getLocalizedMessage());
                    e.printStackTrace();
                }

                // Init the command engine
                mVoiceCommand = new VoiceCommand();
                // Defaults are an RMS level of 9.0 held for 2000 ms and 80 percent confidence; the
                // callback turns each recognised command into page JavaScript.
                mVoiceCommand.init(mActivity,
                        mObj.optDouble("voice-command-min-rms-level", 9.0),
                        mObj.optInt("voice-command-min-rms-level-time-ms", 2000),
                        mObj.optInt("voice-command-min-confidence-percentage", 80),
                        new VoiceCommand.Callback() {
                            @Override
                            public void onVoiceCommand(String command) {
                                // The template is read again at callback time, and nothing runs
                                // once mWidget is null or the template is empty.
                                String script = mObj.optString("script-voice-command");
                                if (mWidget != null && !TextUtils.isEmpty(script)) {
                                    // The command fills the template's format specifier, e.g.
                                    // template "onVoice('%s')" with command "next" gives
                                    // onVoice('next').
                                    command = String.format(script, command);
                                    mWidget.evaluateJavascript("javascript:" + command, null);
                                }
                            }
                        });
            }
        }
    }

    /**
     * Reverses init: the widget is destroyed, and the vision service is stopped under the same
     * condition that started it, a non-empty script-face-detected.
     */
    @Override
    public void destroy() {
        super.destroy();

        if (mWidget != null) {
            Log.i(LOG_ID, "CMWebView mWidget.destroy()");
            mWidget.destroy();
        }
        // Pairs with the "created" state set in onPageFinished.
        FocusAnalytics.getInstance(mActivity).setWebViewState("destroyed");

        // If we have face-detected, we have the vision service - stop it
        if (!TextUtils.isEmpty(mObj.optString("script-face-detected"))) {
            Intent serviceIntent = new Intent();
            serviceIntent.setComponent(new ComponentName(mActivity.getPackageName(), "com.welvatro.demo.visionService"));
            mActivity.stopService(serviceIntent);

            // Stop the voice command engine if it was running
            if (mVoiceCommand != null) {
                // Listening stops before the engine is destroyed, and the volumes saved in init
                // are then restored.
                mVoiceCommand.stopListening();
                mVoiceCommand.destroy();

                // Restore previous mute values
                try {
                    AudioManager audioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, mRestoreRingVolume, AudioManager.FLAG_SHOW_UI);
                    audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, mRestoreNotificationVolume, AudioManager.FLAG_SHOW_UI);
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, mRestoreAlarmVolume, AudioManager.FLAG_SHOW_UI);
                    audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, mRestoreSystemVolume, AudioManager.FLAG_SHOW_UI);
                    audioManager.setStreamVolume(AudioManager.STREAM_ACCESSIBILITY, mRestoreAccessibilityVolume, AudioManager.FLAG_SHOW_UI);
                } catch (Exception e) {
                    Log.i(LOG_ID, "Exception caught attempting to restore audio stream volumes. " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
        }

        // Unregistered even when no service was started, matching the unconditional registration
        // in init.
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(appEventDetectionReceiver);

        Log.i(LOG_ID, "CMWebView destroy()");
    }

    /**
     * Ignores the key and returns the widget's current URL, which is null before any page has
     * loaded.
     */
    @Override
    public Object getVar(String key) {
        return mWidget.getUrl();
    }

    /**
     * Loads the value as given, with no override lookup or placeholder substitution; a rejected
     * scheme or a null value throws inside the try and is only logged.
     */
    @Override
    public void setVar(Object value) {
        try {
            mWidget.loadUrl(scrubUrl(value.toString()));
        } catch (Exception e) {
            Log.e(LOG_ID, "Caught exception: ", e);
        }
    }

    private String scrubUrl(String UrlPath) throws MalformedURLException {
        if (mIsOverride) {
            Log.d(LOG_ID, "URL override - allow http://");
        } else {
            if (UrlPath == null || !(UrlPath.matches("https:.*") || UrlPath.matches("file:.*"))) {
                throw new MalformedURLException("Bad URL: " + UrlPath);
            }
        }

        return UrlPath;
    }

    /**
     * Swaps in the mainwebviewurl_override value from the "vars" preferences only when the current
     * package is not the default package and the scene is named "mainwebview".
     */
    private String checkForMainWebViewUrlOverride(String urlPassedIn) {
        String urlReturned = urlPassedIn;
        // Reset on every call, so mIsOverride always reflects only the most recent url or file
        // load, which later scrubUrl checks and addDevice rely on.
        mIsOverride = false;

        // Do this only for non-default packages and the mainwebview scene

        if (!PackageContainer.currentPackageName().contentEquals(PackageContainer.DEFAULT_PACKAGE)) {

            if (mScene.getName().contentEquals("mainwebview")) {
                // Fetch vars preference
                SharedPreferences prefs = mActivity.getSharedPreferences("vars", Context.MODE_PRIVATE);

                String overrideUrl = prefs.getString("mainwebviewurl_override", "");

                if (!TextUtils.isEmpty(overrideUrl)) {
                    mIsOverride = true;
                    urlReturned = overrideUrl;
                }
            }
        }

        return urlReturned;
    }

    /**
     * Handles "url", then "file", then "back", each on its own; if a step throws, for instance a
     * rejected URL, the steps after it are skipped and the error is only logged.
     */
    @Override
    public void updateProps(JSONObject newProps) {
        Log.i(LOG_ID, "updateProps()");

        super.updateProps(newProps);

        try {
            if (newProps.has("url")) {

                // CPID

                String strCPID = mActivity.getPreferences(Context.MODE_PRIVATE).getString("cpid", null);

                // Overrides

                String newUrl = checkForMainWebViewUrlOverride(newProps.optString("url", null));

                // IMEI

                String strIMEI = SystemConfig.deviceId;

                Log.i(LOG_ID, "*****URL Doctoring: CPID = " + strCPID + ", URL = " + newUrl + ", IMEI = " + strIMEI);

                if ((strCPID != null) && (!strCPID.isEmpty())) {
                    newUrl = newUrl.replaceAll("<CPID>", strCPID);
                }

                if ((strIMEI != null) && (!strIMEI.isEmpty())) {
                    newUrl = newUrl.replaceAll("<IMEI>", strIMEI);
                }

                Log.i(LOG_ID, "*****URL Doctored: " + newUrl);

                // Substitution happens before the scheme check, so the check applies to the final
                // URL.
                mWidget.loadUrl(scrubUrl(newUrl));
            }
            if (newProps.has("file")) {
                String assetFilePath = PackageContainer.resolveAssetPath(newProps.getString("file"));

                assetFilePath = "file://" + assetFilePath + newProps.optString("fileparams");
                // A set override replaces the asset URL entirely, and scrubUrl then lets any
                // scheme through.
                assetFilePath = checkForMainWebViewUrlOverride(assetFilePath);

                mWidget.loadUrl(scrubUrl(assetFilePath));
            }
            // Runs after any url or file load in the same props object.
            if (newProps.optBoolean("back", false)) {
                mWidget.goBack();
            }
        } catch (Exception e) {
            Log.e(LOG_ID, "Caught exception: ", e);
        }
    }


    /**
     * The Java Script bridge, used by web applications to execute actions and phone home for stuff.
     */
    public class JavaScriptBridge {
        /**
         * The CMWebView that created the bridge, typed as DAContent; used for the activity, the
         * controller and doAction.
         */
        DAContent mParent;

        JavaScriptBridge(DAContent parent) {
            Log.i(LOG_ID, "new " + JavaScriptBridge.class.getSimpleName() + "()");

            mParent = parent;
        }

        @Override
        protected void finalize() throws Throwable {
            try {
                Log.i(LOG_ID, JavaScriptBridge.class.getSimpleName() + ".finalize()");
            } finally {
                super.finalize();
            }
        }

        @Override
        public String toString() {
            Log.i(LOG_ID, "JSBridge: toString()");
            return ("JsBridge");
        }

        public void xx() {
            Log.i(LOG_ID, "JSBridge: xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
        }

        /**
         * Same value that updateProps puts in place of <IMEI>.
         */
        @JavascriptInterface
        public String getDeviceId() {
            return SystemConfig.deviceId;
        }

        @JavascriptInterface
        public String getPricingUrl() {
            // A non-empty override in shared preferences takes priority over the config value
            String pricingUrl = Config.getString("pricingurl");

            // Same "vars" group that holds the main web view URL override.
            SharedPreferences prefs = mActivity.getSharedPreferences("vars", Context.MODE_PRIVATE);
            String overrideUrl = prefs.getString("pricingurl_override", "");

            if(!TextUtils.isEmpty(overrideUrl)) {
                pricingUrl = overrideUrl;
            }

            return pricingUrl;
        }

        /**
         * Returns the same value as getDeviceProduct.
         */
        @JavascriptInterface
        @Deprecated
        public String getDeviceBuild () { return MiscHelper.getBuildProduct(mActivity); }

        @JavascriptInterface
        public String getDeviceProduct () { return MiscHelper.getBuildProduct(mActivity); }

        /**
         * Physical pixel width of the default display, not CSS pixels; getDeviceHeight works the
         * same way for height.
         */
        @JavascriptInterface
        public int getDeviceWidth () {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            mParent.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            return displayMetrics.widthPixels;
        }

        @JavascriptInterface
        public int getDeviceHeight () {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            mParent.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            return displayMetrics.heightPixels;
        }

        /**
         * scale is a target percentage; with the tracked zoom at 100 and scale 150 the multiplier
         * is 1.5, and the requested 150 is stored in preferences.
         */
        @JavascriptInterface
        public void setWebViewScale(final int scale) {
            Log.d(LOG_ID, "setWebViewScale(" + scale + ")");

            // Zooming requires Android O or later
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // getWebViewClient, used to reach the tracked zoom, exists only from Android O,
                // and the work is posted to the widget so it runs on the UI thread instead of the
                // bridge thread.
                mWidget.post(new Runnable() {

                    @Override
                    public void run() {

                        try {

                            // Get a hold of our handler and extract the current zoom value
                            DAWebViewClient handler = (DAWebViewClient) mWidget.getWebViewClient();
                            // Reads the value kept by onScaleChanged, which rises to the target
                            // only once the WebView reports the change.
                            float currentZoom = handler.getZoom();

                            // In order to scale to a particular level, you must know the current level
                            float multiplier = scale / currentZoom;

                            Log.d(LOG_ID, "setWebViewScale(): Current percent = " + currentZoom + " - Magnify by " + multiplier);

                            // Apply zooming
                            mWidget.zoomBy(multiplier);

                            // Store this value in prefs
                            SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
                            SharedPreferences.Editor edit = prefs.edit();
                            // Stores the requested scale rather than the zoom the WebView actually
                            // reaches.
                            String temp = Integer.toString(scale);
                            edit.putString(PREFS_WEB_ZOOM, temp);
                            edit.apply();
                            Log.d(LOG_ID, "setWebViewScale(): Zooming done - stored " + temp + " in " + PREFS_WEB_ZOOM);
                        } catch (Exception e) {
                            Log.d(LOG_ID, "setWebViewScale(): Exception caught: " + e);
                        }
                    }
                });
            } else {
                Log.e(LOG_ID, "Unable to scale: Need Android O or later");
            }
        }

        /**
         * Saves the tracked zoom truncated to an int, e.g. 149.7 is stored as "149"; unlike
         * setWebViewScale, the posted work has no exception handling.
         */
        @JavascriptInterface
        public void storeWebViewScaleToPrefs() {
            // Zooming requires Android O or later
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                mWidget.post(new Runnable() {

                    @Override
                    public void run() {
                        // Get a hold of our handler and extract the current zoom value
                        DAWebViewClient handler = (DAWebViewClient) mWidget.getWebViewClient();
                        int current = (int) handler.getZoom();

                        // Store this value in prefs
                        SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = prefs.edit();
                        String temp = Integer.toString(current);
                        edit.putString(PREFS_WEB_ZOOM, temp);
                        edit.apply();
                        Log.d(LOG_ID, "storeWebViewScaleToPrefs(): stored " + temp + " in " + PREFS_WEB_ZOOM);
                    }
                });
            } else {
                Log.e(LOG_ID, "storeWebViewScaleToPrefs() requires Android O or later");
            }
        }

        /**
         * Path of the application's internal files directory.
         */
        @JavascriptInterface
        public String getFilesDir() {
            String retStrFilesDirPath;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            retStrFilesDirPath = mParent.getActivity().getApplicationContext().getFilesDir().toString();

            return retStrFilesDirPath;
        }

        /**
         * Runs on the bridge thread; unlike the scale methods, nothing is posted to the UI thread
         * first.
         */
        @JavascriptInterface
        public void checkImmersiveMode() {
            mScene.checkSetImmersiveMode();
        }

        /**
         * Uses the scene's raw url, before CPID or IMEI substitution, unless the last load used
         * the override, in which case the stored override URL is sent to instead.
         */
        @JavascriptInterface
        public void addDevice(String password, String pin) {
            // If there is an overridden url, use it instead of the scene URL
            String url = mObj.optString("url");

            if (mIsOverride) {
                SharedPreferences prefs = mParent.getActivity().getApplicationContext().getSharedPreferences("vars", Context.MODE_PRIVATE);
                url = prefs.getString("mainwebviewurl_override", "");
            }

            // An empty URL means nothing is sent, and the page receives no error.
            if (TextUtils.isEmpty(url)) {
                Log.e(LOG_ID, "Could not find url in package config - not sending device info");
            } else {
                StudioNotifier studioNotifier = new StudioNotifier(mParent.getActivity().getApplicationContext(), url);
                studioNotifier.sendDeviceInfo(password, pin);
            }
        }

        /**
         * A null group selects the activity's default preferences in the two-argument form.
         */
        @JavascriptInterface
        public String getSharedPrefs(String key) {
            return (getSharedPrefs(key, null));
        }

        /**
         * This enables the reading of shared preference values but will not allow writing.
         *
         * @param key       The key for the shared preference value.
         * @param groupName The name of the shared preference group.  If null, the default group
         *                  is used.
         * @return The shared preference value.
         */
        @JavascriptInterface
        public String getSharedPrefs(String key, String groupName) {
            String retVal = null;

            try {
                // A named group is opened with getSharedPreferences, while null falls back to the
                // activity's own preferences.
                SharedPreferences prefs = (groupName != null) ? mActivity.getSharedPreferences(groupName, Context.MODE_PRIVATE)
                        : mActivity.getPreferences(Context.MODE_PRIVATE);

                Log.i(LOG_ID, "Attempting to retrieve pref " + key + " from group " + groupName);
                // A missing key gives null; a key stored as another type makes getString throw,
                // which is caught below, so the page also gets null.
                retVal = prefs.getString(key, null);
            } catch (Exception e) {
                Log.i(LOG_ID, "Error encountered when attempting to get shared preferences.");
                e.printStackTrace();
            }

            return retVal;
        }

        /**
         * Always returns null.
         */
        @JavascriptInterface
        public String getLatLong() {
            Log.i(LOG_ID, "No location; Google won't allow it.");
            return null;

        }    // getLatLong()

        /**
         * Returns "vbiv3" when VBIv3 analytics is enabled, otherwise "vbiv1" when a log URL
         * exists, otherwise an empty string.
         */
        @JavascriptInterface
        public String getSupportedLogVersion() {
            String retVal = "";

            if (DeviceAnalytics.getInstance(mActivity).isVBIv3Enabled()) {
                retVal = "vbiv3";
            } else {
                SharedPreferences prefs = mActivity.getSharedPreferences("vars", Context.MODE_PRIVATE);
                String overrideUrl = prefs.getString("log_url_override", "");
                // A non-empty log_url_override in "vars" takes priority over the logUrl config
                // value.
                String devAppConfigLogUrl = overrideUrl.isEmpty() ? Config.getString("logUrl") : overrideUrl;
                if (!TextUtils.isEmpty(devAppConfigLogUrl)) {
                    retVal = "vbiv1";
                }
            }

            Log.d(LOG_ID, "getSupportedLogVersion() returning '" + retVal + "'");

            return retVal;
        }

        /**
         * Parsing happens on the calling thread, so a malformed string such as "[1," is only
         * logged and nothing is posted.
         */
        @JavascriptInterface
        public void action(final String arrayString) {
            Log.i(LOG_ID, "JSBridge: call(string): " + arrayString);
            try {
                final JSONArray arr = new JSONArray(arrayString);

                // Run the action on the next event cycle rather than from within the bridge call.
                mParent.mController.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(LOG_ID, "JSBridge: action: " + String.valueOf(arr));
                        // The whole parsed array goes to the parent's doAction on the controller's
                        // thread.
                        mParent.doAction(arr);
                    }
                }, 1);
            } catch (Exception e) {
                Log.e(LOG_ID, "Caught exception: ", e);
            }
        }

        public void _action(Object param) {
            Log.i(LOG_ID, "JSBridge: call(object)!");
            Log.i(LOG_ID, "JSBridge: call(object): " + param);
        }

    }

    /**
     * Web Chrome Client
     */
    public class DAWebChromeClient extends WebChromeClient {
        /**
         * The owning CMWebView, kept for reference.
         */
        CMWebView mParent;

        DAWebChromeClient(CMWebView parent) {
            Log.i(LOG_ID, "new " + DAWebChromeClient.class.getSimpleName() + "()");
            mParent = parent;
        }

        @Override
        protected void finalize() throws Throwable {
            try {
                Log.i(LOG_ID, DAWebChromeClient.class.getSimpleName() + ".finalize()");
            } finally {
                super.finalize();
            }
        }

        /**
         * Returning true marks the message as handled, so the WebView does not also print it.
         */
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            Log.i(LOG_ID, "** webchrome: " + cm.sourceId() + ":" + cm.lineNumber() + " " + cm.message());
            return true;
        }

        /**
         * Hold the single open prompt; a new prompt overwrites both fields, and each handler
         * clears them once it has answered.
         */
        AlertDialog mDialog;
        JsPromptResult mResult;

        /**
         * Shows a dialog holding the message and an editable field seeded with defaultValue;
         * returning true tells the WebView this code will answer the result.
         */
        @Override
        public boolean onJsPrompt(WebView view, String url, String message, final String defaultValue, JsPromptResult result) {
            Log.i(LOG_ID, "** webchrome: onJsPrompt: " + url + ", " + message + ", " + defaultValue);

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

            LinearLayout ll = new LinearLayout(mActivity);
            ll.setOrientation(LinearLayout.VERTICAL);
            TextView tv = new TextView(mActivity);
            tv.setText(message);
            tv.setTextSize(24);
            ll.addView(tv);

            final EditText input = new EditText(mActivity);

            input.setSingleLine(true);
            input.setText(defaultValue);
            ll.addView(input);

            builder.setView(ll).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // dismiss does not fire the cancel listener, so the result is answered
                        // only once, here.
                        dialog.dismiss();
                        mDialog = null;
                        mResult.confirm(input.getText().toString());
                        mResult = null;
                    } catch (Exception e) {
                    }
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        dialog.dismiss();
                        mDialog = null;
                        // Cancel confirms with the default value, so the page gets defaultValue,
                        // whereas the cancel listener below makes the prompt return null.
                        mResult.confirm(defaultValue);
                        mResult = null;
                    } catch (Exception e) {
                    }
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Back or an outside touch answers the page's prompt as cancelled.
                    mDialog = null;
                    if (mResult != null) {
                        mResult.cancel();
                        mResult = null;
                    }
                }
            });

            // if the view is detached, cancel the prompt and dismiss the dialog.
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    return;
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // A detached view cancels the pending prompt and closes the dialog, so the
                    // page is not left waiting for an answer.
                    if (mResult != null) {
                        mResult.cancel();
                        mResult = null;
                    }
                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                }
            });

            // Set before the dialog is shown, because the button and cancel handlers read it.
            mResult = result;

            mDialog = builder.create();
            mDialog.show();

            return true;
        }

    }

    /**
     * Web Client, to handle errors.
     */
    public class DAWebViewClient extends WebViewClient {
        /**
         * The owning CMWebView; onPageFinished asks it for the on_page_finished event handler.
         */
        CMWebView mParent;
        /**
         * Cumulative zoom percentage, starting at 100 for each new client and not loaded from
         * preferences.
         */
        float zoom = 100;

        /**
         * Writes the default "100" to webZoom only when the key is absent; an already stored value
         * is kept and not read back.
         */
        DAWebViewClient(CMWebView parent) {
            Log.i(LOG_ID, "new " + DAWebViewClient.class.getSimpleName() + "()");

            mParent = parent;

            SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
            // contains checks for the key alone, so any stored value, even one written by an
            // earlier widget, stops the seed from being written.
            if (!prefs.contains(PREFS_WEB_ZOOM)) {
                SharedPreferences.Editor edit = prefs.edit();
                String temp = Integer.toString((int) zoom);
                Log.d(LOG_ID, "DAWebViewClient(): Storing " + PREFS_WEB_ZOOM + " value " + temp);
                edit.putString(PREFS_WEB_ZOOM, temp);
                edit.apply();
            }
        }

        @Override
        protected void finalize() throws Throwable {
            try {
                Log.i(LOG_ID, DAWebViewClient.class.getSimpleName() + ".finalize()");
            } finally {
                super.finalize();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i(LOG_ID, "** webviewclient: shouldOverrideUrlLoading: " + url);
            // Links follow the rule for loaded URLs, so the bridge stays with https and file pages.
            try {
                scrubUrl(url);
            } catch (MalformedURLException e) {
                Log.w(LOG_ID, e.getMessage());
                // A blocked link is only logged as a warning, and the page stays where it was.
                return true;
            }
            return false;
        }

        /**
         * Runs on each finished page load, reporting the web view state to analytics and then
         * running the scene's on_page_finished handler.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.i(LOG_ID, "** webviewclient: onPageFinished: " + url);

            // Pairs with the "destroyed" state set in destroy.
            FocusAnalytics.getInstance(mActivity).setWebViewState("created");

            // on_page_finished
            doAction(mParent.getEventHandler("on_page_finished"));
        }

        /**
         * Only logs, and only when both request and error are present; onReceivedHttpError below
         * does the same for HTTP status errors.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
            super.onReceivedError(view, req, err);

            if (req != null && err != null) {
                Log.e(LOG_ID, req.getMethod() + ": " + req.getUrl() + " error: " + err.getErrorCode() + " " + err.getDescription());
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest req, WebResourceResponse err) {
            super.onReceivedHttpError(view, req, err);

            if (req != null && err != null) {
                Log.e(LOG_ID, req.getMethod() + ": " + req.getUrl() + " error: " + err.getStatusCode() + " " + err.getReasonPhrase());
            }
        }

        /**
         * Starting from 100, scales 1.0 to 1.5 give 150, and then 1.5 to 1.2 give 120.
         */
        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            super.onScaleChanged(view, oldScale, newScale);

            // Track overall zoom from the reported scale changes
            zoom = zoom * newScale / oldScale;

            Log.d(LOG_ID, "onScaleChanged(" + oldScale + "," + newScale + "), zoom = " + zoom);
        }

        /**
         * Read by the bridge's scale methods inside their posted runnables.
         */
        protected float getZoom() {
            return zoom;
        }
    }

    /**
     * Turns each detection broadcast into the matching scene script; face detection also starts
     * voice listening and records a face-detect analytics event.
     */
    private BroadcastReceiver appEventDetectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mWidget != null) {
                String script;
                String intentAction = intent.getAction();
                // A null action becomes "NULL" because a switch on a null String throws; it then
                // reaches the default branch.
                if (intentAction == null) {
                    intentAction = "NULL";
                }

                switch (intentAction) {
                    case "com.welvatro.demo.face-detected":

                        // Start listening
                        if (mVoiceCommand != null) {
                            // Voice listening follows face presence: it starts here and stops on
                            // face-not-detected.
                            mVoiceCommand.setFacePresent(true);
                            mVoiceCommand.startListening();
                        }

                        // Grab the script from the scene configuration
                        script = mObj.optString("script-face-detected");

                        // Log the event
                        ExtraAnalytics.getInstance(context).triggerEvent("face-detect", new JSONObject());

                        break;
                    case "com.welvatro.demo.face-not-detected":

                        // Stop listening
                        if (mVoiceCommand != null) {
                            mVoiceCommand.setFacePresent(false);
                            mVoiceCommand.stopListening();
                        }

                        // Grab the script from the scene configuration
                        script = mObj.optString("script-face-not-detected");
                        break;

                    case "com.welvatro.demo.clean-gesture-detected":

                        // Grab the script from the scene configuration
                        script = mObj.optString("script-clean-gesture-detected");
                        break;

                    case "com.welvatro.demo.device-contaminated":

                        // Grab the script from the scene configuration
                        Log.d(LOG_ID, "Sending script-device-contaminated");
                        script = mObj.optString("script-device-contaminated");
                        break;

                    case "com.welvatro.demo.long-press-gesture-detected":

                        // Grab the script from the scene configuration
                        Log.d(LOG_ID, "Sending script-long-press-gesture-detected");
                        script = mObj.optString("script-long-press-gesture-detected");

                        break;

                    default:
                        Log.e(LOG_ID, "Unrecognized broadcast " + intentAction);
                        script = "";
                }

                // A missing or empty script, or an unknown action, runs nothing in the page.
                if (!TextUtils.isEmpty(script)) {
                    mWidget.evaluateJavascript("javascript:" + script, null);
                }
            }
        }
    };
}
