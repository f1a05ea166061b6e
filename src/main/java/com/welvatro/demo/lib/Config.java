/*
 * Keeps the app-wide JSON configuration in static state and drives its loading on a background
 * Looper thread. init or initBgThread caches the URL inputs, then starts the thread: it applies an
 * external override file if one exists, or applies the cached config.json and then fetches a fresh
 * copy from a URL built from the stem URL, package id, content version, product and device id.
 * Each accepted config goes through setConfig, which stores it, notifies the listener and
 * schedules a Wi-Fi profile check. The thread's Handler serializes reloads, retries, Wi-Fi checks
 * and app-update restarts by message code, and a connectivity handler reacts to network changes.
 * Failed fetches lead to jittered retries, product fallbacks or dialogs; typed getters read the
 * campaign object first and the config second.
 */
package com.welvatro.demo.lib;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvatro.demo.lib.net.ConnectionWatcher;
import com.welvatro.demo.lib.ApkConfig;
import com.welvatro.util.Log;
import com.welvatro.util.Persistence;
import com.welvatro.util.ResourceProxy;
import com.welvatro.util.SystemConfig;
import com.welvatro.util.TimeSync;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so there is one config state per process. init or initBgThread must run
 * before most other calls, because they use _ctx and _prefs without null checks.
 */
public class Config {

	public static final String LOG_ID = "Config";

	/**
	 * The getters consult _campaign first and _config second. setConfig points both at the same
	 * object, so before any config is applied both are separate empty objects and every getter
	 * returns its default.
	 */
	private static JSONObject _config = new JSONObject(), _campaign = new JSONObject();

	/**
	 * Set only by setConfig and never cleared here. It becomes true once any config has been
	 * applied, whether from the override file, the cached file or the server.
	 */
	private static boolean _configReady;

	/**
	 * Holds the last request time and the last packages URL. initPrefs uses the activity's own
	 * preferences when an activity is known and a named file otherwise, so the stored values
	 * differ between the two startup paths.
	 */
	private static SharedPreferences _prefs;

	/**
	 * TimeSync time of the last 200 or 304 response. While it is -1 (no refresh yet in this
	 * process), updatePeriodicConfigReloadMessage schedules the full reload period.
	 */
	private static long _configLastRefresh = -1;

	/**
	 * Device clock time of the last request attempt, persisted as _config_last_request so the
	 * minimum request spacing survives restarts. showNetworkErrorDialog sets it back to -1, which
	 * makes the next delta huge, so the next attempt is not throttled.
	 */
	private static long _configLastRequestDeviceTime = -1;

	/**
	 * Time the last Wi-Fi profile was enabled. A fetch that returns nothing within one minute of
	 * this time schedules a retry instead of showing the network error dialog.
	 */
	private static long _lastWifiConfigEnabledTime = 0;

	/**
	 * Loaded lazily from prefs by checkPackagesUrlChanged; null means no packages URL has been
	 * seen yet.
	 */
	private static String _configLastPackagesUrl = null;

	/**
	 * When true, the URL path uses the build product; when false, it uses the literal segment
	 * config. A 404 while it is false flips it to true and retries.
	 */
	private static boolean mConfigUrlIncludeModelId = true;

	/**
	 * Action of the broadcast that setConfig sends, carrying the config version as a key/value
	 * pair.
	 */
	public static final String SEND_CRASHLYTICS_VALUE = "SEND_CRASHLYTICS_VALUE";

	/**
	 * Cached from getStemUrl by initBgThread. When it is null or empty, getUrl returns null and
	 * initBgThread returns false.
	 */
	private static String mStemUrl;

	/**
	 * Cached experience id. A non-empty value switches getUrl to the experience_links path form.
	 */
	private static String mExperienceID;

	/**
	 * When true, the experience selector also shows the product, content version and branch
	 * fields. initBgThread resets it to false.
	 */
	private static boolean mInternalMode;

	/**
	 * Cached force_staging flag. getUrl uses it to target the staging config file, but only when
	 * no branch override is set.
	 */
	private static boolean mForceStaging;

	/**
	 * Cached branch_override value. When it is non-empty, getUrl uses it in the file name ahead of
	 * mForceStaging.
	 */
	private static String mBranchOverride;

	public static boolean isReady() {
		return _configReady;
	}

	/**
	 * Compares the config's packagesUrl with the last one persisted. The first URL ever seen is
	 * only stored; a later different URL first broadcasts ACTION_PACKAGE_URL_CHANGED and tells
	 * PackageContainer, then is saved. A null or unchanged URL does nothing.
	 */
	private static void checkPackagesUrlChanged(Context ctx, String packagesUrl) {
		if (_configLastPackagesUrl == null) {
			// Loading lazily from prefs lets a change be detected across restarts, not just within
			// one process.
			_configLastPackagesUrl = _prefs.getString("_config_last_packages_url", null);
		}
		if (packagesUrl != null && !packagesUrl.equals(_configLastPackagesUrl)) {
			if (_configLastPackagesUrl != null) {
				Log.d(Config.LOG_ID, "Package URL changed, old: " + _configLastPackagesUrl + " vs new: " + packagesUrl);
				LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(LibConstants.ACTION_PACKAGE_URL_CHANGED));
				PackageContainer.onPackageUrlChanged(false);
			}
			_configLastPackagesUrl = packagesUrl;
			// commit writes synchronously, so the new URL is on disk before the method returns and
			// a restart will not report the same change again.
			_prefs.edit().putString("_config_last_packages_url", _configLastPackagesUrl).commit();
		}
	}

	/**
	 * Reads requestMinDelay in seconds (default 120), converts it to milliseconds and clamps it
	 * between one minute and two days. For example, 30 gives 60000, 120 gives 120000 and 300000
	 * gives 172800000.
	 */
	private static long configMinRequestPeriod() {
		final long period = (getLong("requestMinDelay", 2 * 60) * 1000);
		return (period >= (60 * 60 * 24 * 2 * 1000)) ? (60 * 60 * 24 * 2 * 1000) : ((period <= 60 * 1000) ? 60 * 1000 : period);
	}

	/**
	 * Reads reloadPeriod in seconds, defaulting to 0, and clamps it between five minutes and two
	 * days. A missing key therefore yields 300000 ms, and 3600 yields 3600000.
	 */
	private static long configReloadPeriod() {
		final long period = (getLong("reloadPeriod") * 1000);
		Log.d(Config.LOG_ID, "configReloadPeriod() - reloadPeriod = " + period);
		return (period >= (60 * 60 * 24 * 2 * 1000)) ? (60 * 60 * 24 * 2 * 1000) : ((period <= (5 * 60 * 1000)) ? (5 * 60 * 1000) : period);
	}

	/**
	 * Only two specific application package names get a stored experience id, and the first call
	 * seeds it with smsi. Every other package gets an empty string, which makes getUrl use the
	 * plain device path form.
	 */
	public static String getExperienceID() {
		if (TextUtils.equals(_ctx.getApplicationContext().getPackageName(), "com.smithmicro.viewspot")
				|| TextUtils.equals(_ctx.getApplicationContext().getPackageName(), "com.smithmicro.viewspot.studio")) {
			SharedPreferences pref = _ctx.getApplicationContext().getSharedPreferences("vars", Context.MODE_PRIVATE);
			if (!pref.contains("experience_id")) {
				// No experience ID stored yet. Add default experience ID
				Log.d(Config.LOG_ID, "getExperienceID() - Storing default smsi experience ID");
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("experience_id", "smsi");
				editor.commit();
			}
			return pref.getString("experience_id", "smsi");
		} else {
			return "";
		}
	}

	/**
	 * Read fresh from the vars preferences on each call. initBgThread caches the result in
	 * mForceStaging.
	 */
	public static boolean getForceStaging() {
		SharedPreferences pref = _ctx.getApplicationContext().getSharedPreferences("vars", Context.MODE_PRIVATE);
		return pref.getBoolean("force_staging", false);
	}

	/**
	 * An empty string means no branch override, which is also how the selector stores its none
	 * choice.
	 */
	public static String getBranchOverride() {
		SharedPreferences pref = _ctx.getApplicationContext().getSharedPreferences("vars", Context.MODE_PRIVATE);
		return pref.getString("branch_override", "");
	}

	/**
	 * Returns content_version_override, or a built-in default when the key is absent. The value
	 * becomes the version segment of the config URL.
	 */
	public static String getContentVersion() {
		SharedPreferences pref = _ctx.getApplicationContext().getSharedPreferences("vars", Context.MODE_PRIVATE);
		String cv = pref.getString("content_version_override", "26");
		return cv;
	}

	/**
	 * Resolves the base URL. A non-empty value saved under PREFS_CMX_STEM_URL wins. Otherwise the
	 * config_base_url string resource is passed as the default to ApkConfig's stemUrl, so an APK
	 * config value takes precedence over the resource. A missing resource leaves that default
	 * null.
	 */
	public static String getStemUrl() {

		String result = null;

		String override = null;
		try {
			override = _ctx.getSharedPreferences(LibConstants.PREFS_NAME_CONFIG, Context.MODE_PRIVATE).getString(LibConstants.PREFS_CMX_STEM_URL, null);
		} catch (Exception ex) {
			Log.e(LOG_ID, "Failed to load config preferences!", ex);
		}

		if (!TextUtils.isEmpty(override)) {

			result = override;

		} else {

			String stemUrl = null;
			try {
				int resId = ResourceProxy.getStringRes("config_base_url");
				stemUrl = _ctx.getString(resId);
			} catch (Exception ex) {
				Log.e(LOG_ID, "No stem URL was defined in resources!");
			}

			result = (String) ApkConfig.get("stemUrl", stemUrl);
		}

		return result;
	}

	public static String getUrl() {
		return getUrl(true);
	}

	/**
	 * Builds the config URL from mStemUrl in one of three shapes: query parameters when
	 * configUrlUseParams is set, an experience_links path when an experience id exists, or the
	 * device path. In the path forms, segments are concatenated directly onto mStemUrl, so the
	 * stem must carry its own trailing separator. Example device form: stem S, package P, version
	 * V, product X and device D give S + P/V/X/D/config.json.
	 */
	public static String getUrl(boolean useBuildProductOverride) {
		if (mStemUrl == null || mStemUrl.equals(""))
			return null;

		String urlForFile;

		if ((Boolean) ApkConfig.get("configUrlUseParams", false)) {

			Uri.Builder urlBuilder = Uri.parse(mStemUrl).buildUpon();
			urlBuilder.appendPath("config.json");
			urlBuilder.appendQueryParameter("version", "" + SystemConfig.packageVersionCode);
			// The flag is passed through to MiscHelper.getBuildProduct. ReloadRunnable calls
			// getUrl(false) to try a second product value while the _default_ mapping is active.
			urlBuilder.appendQueryParameter("product", MiscHelper.getBuildProduct(_ctx, useBuildProductOverride));
			urlBuilder.appendQueryParameter("packageId", SystemConfig.packageId);
			urlBuilder.appendQueryParameter("deviceId", SystemConfig.deviceId);

			urlForFile = urlBuilder.build().toString();

		} else {
			// Example experience form: experience E with the model id enabled gives S +
			// P/V/experience_links/E/X/config.json; with the model id disabled, X is replaced by
			// config.
			if (mExperienceID != null && mExperienceID.length() > 0) {

				urlForFile = mStemUrl + SystemConfig.packageId + '/' + getContentVersion() +
						"/experience_links/" + mExperienceID;

				if (mConfigUrlIncludeModelId) {
					urlForFile += '/' + MiscHelper.getBuildProduct(_ctx, useBuildProductOverride);
				} else {
					urlForFile += "/config";
				}

				urlForFile += "/config.json";

			} else {

				urlForFile = mStemUrl + SystemConfig.packageId + '/' + getContentVersion();

				if (mConfigUrlIncludeModelId) {
					urlForFile += '/' + MiscHelper.getBuildProduct(_ctx, useBuildProductOverride);
				} else {
					urlForFile += "/config";
				}

				// One specific application package leaves out the device id segment; all others
				// put it before config.json.
				if (TextUtils.equals(_ctx.getApplicationContext().getPackageName(), "com.smithmicro.viewspot.vzw.five_g")) {
					// The Five G package leaves the device id out of the config url
					urlForFile += "/config.json";
				} else {
					urlForFile += '/' + SystemConfig.deviceId + "/config.json";
				}
			}
		}

		// A branch override takes precedence over force staging. For example, branch sandbox1
		// gives config-sandbox1.json, and force staging alone gives config-staging.json.
		if (!TextUtils.isEmpty(mBranchOverride)) {
			urlForFile = urlForFile.replaceAll("config.json", "config-" + mBranchOverride + ".json");
		} else if (mForceStaging) {
			urlForFile = urlForFile.replaceAll("config.json", "config-staging.json");
		}

		// Spaces are removed from the whole URL, including any that come from a product name.
		return urlForFile.replaceAll(" ", "");
	}

	/**
	 * Activity given to init. When it is null, dialogs are skipped, listener callbacks run on a
	 * new thread and preferences come from a named file.
	 */
	private static Activity _act;

	/**
	 * Application context set by initBgThread. Nearly every method uses it without a null check.
	 */
	private static Context _ctx;

	/**
	 * Called after each setConfig: on the UI thread when an activity is known, otherwise on a
	 * freshly started thread.
	 */
	public static interface ConfigListener {
		public void onUpdate();
	}

	private static ConfigListener _listener;

	/**
	 * Registered with ConnectionWatcher by init and accepts only connectivity events. An info
	 * event whose wifi_radio_state_change is 1 schedules a Wi-Fi profile check. Any other event
	 * while connected closes the network dialogs, marks the current SSID's stored key as passed,
	 * reloads if no config is ready and re-arms the periodic reload. An authentication failure
	 * advances the stored key state for that SSID.
	 */
	private static final ConnectionWatcher.EventHandler connHandler = new ConnectionWatcher.EventHandler() {

		@Override
		public boolean canReceiveEvent(String type, String subtype) {
			return "connectivity".equals(type);
		}

		@Override
		public void onEvent(String type, String subtype, JSONObject args, Bundle extras) {
			Log.d(Config.LOG_ID, "Config ConnectionWatcher event: " + type + " - " + subtype);
			if (subtype.contentEquals("info")) {

				int wifiRadioStateChange = extras.getInt("wifi_radio_state_change", -1);
				if (wifiRadioStateChange == 1) {
					triggerCheckWifiProfiles();
				}
			} else if (ConnectionWatcher.getConnectionState() == ConnectionWatcher.State.CONNECTED) {
				dismissNetworkErrorDialog();
				WifiManager wiFiManager = (WifiManager) _ctx.getSystemService(Context.WIFI_SERVICE);
				if (wiFiManager != null) {
					WifiInfo wifiInfo = wiFiManager.getConnectionInfo();
					if (wifiInfo != null) {
						SharedPreferences pref = _ctx.getApplicationContext().getSharedPreferences(
								"vars", Context.MODE_PRIVATE);
						// getSSID returns the name in quotes; stripping them matches the
						// preference keys, which checkWifiProfiles builds from the unquoted
						// profile names.
						String currentNetwork = wifiInfo.getSSID().replace("\"", "");
						// Only SSIDs that checkWifiProfiles has tracked have a status entry.
						// Marking it passed makes the next check reuse the same alternate key.
						if (pref.contains(currentNetwork + "_current_key_status")) {
							SharedPreferences.Editor editor = pref.edit();
							editor.putString(currentNetwork + "_current_key_status", "passed");
							editor.commit();
						}
					}
				}

				if (!isReady()) {
					// Now that it's connected, drop any pending retry and reload immediately
					if (_bgHandler != null && _bgHandler.hasMessages(ReloadRunnable.RETRY_MESSAGE_CODE)) {
						_bgHandler.removeMessages(ReloadRunnable.RETRY_MESSAGE_CODE);
						Log.d(Config.LOG_ID, "Config ConnectionWatcher event connected.  Clearing pending RETRY_MESSAGE_CODE");
					}

					Log.d(Config.LOG_ID, "Config ConnectionWatcher event connected.  calling reloadConfig()");
					reloadConfig(true);
				}
				// Runs on every connected event, so a periodic reload stays scheduled even when a
				// reload was already queued just above.
				updatePeriodicConfigReloadMessage("Config ConnectionWatcher()");

			} else if (extras != null && extras.containsKey("authentication_failed")) {
				String ssid = extras.getString("ssid");
				SharedPreferences pref = _ctx.getApplicationContext().getSharedPreferences("vars",
						Context.MODE_PRIVATE);
				// Only SSIDs with a stored key index are handled. A key that previously passed and
				// now fails resets the index to 0 and the status to unknown. Otherwise the status
				// becomes failed, and the next check moves to the alternate key numbered index+1,
				// for example from 1 to 2.
				if (pref.contains(ssid + "_current_key_index")) {
					SharedPreferences.Editor editor = pref.edit();
					int prevKeyIndex = pref.getInt(ssid + "_current_key_index", 0);
					String prevKeyStatus = pref.getString(ssid + "_current_key_status", "unknown");
					if (prevKeyStatus.equalsIgnoreCase("passed")) {
						Log.d(Config.LOG_ID, "Config ConnectionWatcher: Previous working key failed.  Resetting");
						editor.putString(ssid + "_current_key_status", "unknown");
						editor.putInt(ssid + "_current_key_index", 0);
					} else {
						Log.d(Config.LOG_ID, "Config ConnectionWatcher: Setting " + ssid + "_current_key_status to failed. "
								+ ssid + "_current_key_index: " + prevKeyIndex);
						editor.putString(ssid + "_current_key_status", "failed");
					}
					editor.commit();

					triggerCheckWifiProfiles();
				}
			}
		}
	};

	/**
	 * Must run before any reload, because ReloadRunnable and checkPackagesUrlChanged write through
	 * _prefs without a null check.
	 */
	public static void initPrefs() {
		if (_act != null) {
			_prefs = _act.getPreferences(Context.MODE_PRIVATE);
		} else {
			_prefs = _ctx.getSharedPreferences("com.welvatro.demo.MainTab", Context.MODE_PRIVATE);
		}
	}

	/**
	 * Without force, an existing thread is kept and true is returned. Otherwise it stores the
	 * listener and application context, caches the URL inputs, returns false if there is no stem
	 * URL, kills any earlier thread and starts a new one. On the new thread, an override config
	 * ends the thread without entering the loop, so nothing is polled. Otherwise the cached file
	 * is applied first so values are available while the network reload runs.
	 */
	public static synchronized boolean initBgThread(final Context ctx, ConfigListener listener, boolean force) {
		if (!force && _bgThread != null) {
			Log.d(Config.LOG_ID, "initBgThread(): Ignoring as _bgThread is not null");
			return true;
		}
		_listener = listener;
		_ctx = ctx.getApplicationContext();

		if (_prefs == null) {
			initPrefs();
		}

		try {
			// getMethod throws when setContext does not exist, and the catch then skips the call.
			if (TimeSync.class.getMethod("setContext", Context.class) != null) {
				TimeSync.setContext(ctx);
			}
		} catch (Exception ex) {
			Log.d(Config.LOG_ID, "TimeSync.setContext() method not found");
		}
		MiscHelper.setContext(ctx);

		mStemUrl = getStemUrl();
		mExperienceID = getExperienceID();
		mForceStaging = getForceStaging();
		mBranchOverride = getBranchOverride();
		mInternalMode = false;

		mConfigUrlIncludeModelId = (Boolean) ApkConfig.get("configUrlIncludeModelId", true);

		_filesDir = ctx.getFilesDir();
		_configFile = new File(_filesDir, "config.json");

		// Without a stem URL no config URL can be built, so no thread is started and the caller
		// gets false.
		if (TextUtils.isEmpty(mStemUrl)) {
			return false;
		}

		// Quitting the earlier looper keeps a single handler receiving the message codes.
		killThread();
		_bgThread = new Thread(new Runnable() {

			public void run() {

				// Looper.prepare must come before the Handler is created, so the handler binds to
				// this thread's message queue.
				Looper.prepare();

				// Reload and retry messages carry a ReloadRunnable in obj and run it here, so
				// every fetch happens off the UI thread. Exceptions are logged so one failure does
				// not end the loop.
				_bgHandler = new Handler() {

					public void handleMessage(Message m) {

						try {
							Log.i(Config.LOG_ID, "handleMessage: " + m.toString());
							if ((m.what == ReloadRunnable.RETRY_MESSAGE_CODE) || (m.what == ReloadRunnable.RELOAD_MESSAGE_CODE)) {
								((ReloadRunnable) m.obj).run();
							} else if (m.what == ReloadRunnable.CHECK_WIFI_CONFIGS) {
								checkWifiProfiles(_ctx);
							} else if (m.what == ReloadRunnable.CHECK_APP_UPDATE) {
								// Record that the restart was triggered by the app update timer
								SharedPreferences.Editor editor = _ctx.getApplicationContext()
										.getSharedPreferences("app_meta", Context.MODE_PRIVATE).edit();
								editor.putBoolean("SettingsTriggeredAppUpdate", true);
								editor.commit();

								// Schedules a relaunch two seconds out and then ends the process;
								// the flag saved above lets the next start see the cause.
								MiscHelper.restartSoon(_ctx, 2000, "app update timer");
								System.exit(0);

							}
						} catch (Exception e) {
							Log.e(Config.LOG_ID, "Caught exception: ", e);
						}
					}
				};

				boolean loadedOverride = false;

				try {
					loadedOverride = loadOverrideConfig();
				} catch (Exception e) {
					Log.e(Config.LOG_ID, "Exception loading override config: ", e);
				}

				if (loadedOverride) {
					Log.i(Config.LOG_ID, "using override config, will not poll server");
				} else {

					try {
						loadSavedConfig();
					} catch (Exception e) {
						Log.e(Config.LOG_ID, "Exception loading saved config: ", e);
					}

					try {
						reloadConfig(true);
					} catch (Exception e) {
						Log.e(Config.LOG_ID, "Exception reloading config: ", e);
					}

					Looper.loop();

				}
			}

		});

		try {
			// Restores the persisted request time before the thread's first reload can run, so
			// non-forced reloads respect the spacing across restarts. The UrlHelper fields are
			// written alongside.
			UrlHelper._debug0 = _configLastRequestDeviceTime = _prefs.getLong("_config_last_request", -1);
			UrlHelper._debug2++;
		} catch (Exception e) {
			Log.e(Config.LOG_ID, "Caught exception: ", e);
		}

		_bgThread.start();

		return true;
	}

	/**
	 * Keeps the activity for dialogs, subscribes to connectivity events, then forces a fresh
	 * background thread.
	 */
	public static boolean init(final Activity act, ConfigListener listener) {
		Log.i(Config.LOG_ID, "init()");

		_act = act;

		try {
			initPrefs();
		} catch (Exception e) {
			Log.e(Config.LOG_ID, "Exception loading prefs: ", e);
		}

		ConnectionWatcher.init(act);

		ConnectionWatcher.bind(Config.connHandler, null);

		return initBgThread(act, listener, true);

	}

	public static void exit() {
		killThread();
	}

	/**
	 * Dialogs are closed first. The quit is posted, so it runs on the background thread itself,
	 * after any messages already due ahead of it. The static fields are cleared at once, so later
	 * calls see no handler until initBgThread runs again.
	 */
	public static void killThread() {
		dismissNetworkErrorDialog();
		if (_bgHandler != null) {
			Log.i(Config.LOG_ID, "killThread");
			_bgHandler.post(new Runnable() {

				public void run() {
					Looper.myLooper().quit();
				}

			});
			_bgHandler = null;
			_bgThread = null;
		}
	}

	private static Thread _bgThread;

	private static Handler _bgHandler;

	private static File _filesDir;

	private static File _configFile;

	/**
	 * Returns true when the external file loaded and was applied; initBgThread then skips the
	 * cached file and all polling.
	 */
	public static boolean loadOverrideConfig() {

		// Read from this app's own external folder, which other apps cannot write.
		JSONObject obj = JSONLoader.loadFromFile(new File(_ctx.getExternalFilesDir(null), "cm/config.json"));

		if (obj != null) {
			Log.i(Config.LOG_ID, "** using override config **");
			setConfig(obj);
			return true;
		}

		return false;
	}

	/**
	 * Applies the config.json written by the last successful fetch. When JSONLoader returns null,
	 * the state is left as it was.
	 */
	public static void loadSavedConfig() {
		JSONObject obj = JSONLoader.loadFromFile(_configFile);
		if (obj != null) {
			Log.i(Config.LOG_ID, "using cached config");
			setConfig(obj);
		}
	}

	/**
	 * Deleting the file makes the next start wait for a network fetch before any config is ready.
	 */
	public static void clearSavedConfig() {
		if (_configFile != null) {
			_configFile.delete();
		}
	}

	/**
	 * Points both lookup objects at the new config, marks it ready, checks for a packages URL
	 * change, schedules a Wi-Fi check three seconds later, notifies the listener and broadcasts
	 * the version. Fetched configs arrive on the background thread, which is why the listener is
	 * posted to the UI thread when an activity exists.
	 */
	public static void setConfig(JSONObject config) {
		_config = config;
		_campaign = config;
		_configReady = true;

		checkPackagesUrlChanged(_ctx, _config.optString("packagesUrl"));

		triggerCheckWifiProfiles();

		Log.i(Config.LOG_ID, "setConfig(): posting config listener");

		final Runnable _r = new Runnable() {

			public void run() {

				if (_listener != null) {
					Log.i(Config.LOG_ID, "setConfig(): executing config listener");
					_listener.onUpdate();
				}
			}
		};

		if (_act != null) {
			_act.runOnUiThread(_r);
		} else {
			(new Thread(_r)).start();
		}

		// Send the config version to the crashlytics receiver
		Intent intent = new Intent();
		// The explicit component restricts the broadcast to one named receiver class in this app's
		// package.
		intent.setComponent(new ComponentName(_ctx.getPackageName(), "com.welvatro.demo.CrashlyticsReceiver"));
		intent.setAction(SEND_CRASHLYTICS_VALUE);
		intent.putExtra("key", "version");
		intent.putExtra("value", getString("version"));
		_ctx.sendBroadcast(intent);

		Log.d(Config.LOG_ID, "Updated config cpkg=" + PackageContainer.currentPackageName() + ", version=" + getString("version"));
	}

	/**
	 * Each entry under appUpdate has start and stop as HHMM integers and frequency in minutes. The
	 * method walks from start in frequency steps up to stop and keeps the earliest slot after now.
	 * Example: now 10:07, start 900, stop 1100 and frequency 30 give slots 09:00, 09:30, 10:00 and
	 * 10:30, so 10:30 is chosen, and allowAutoLaunch is true because now lies inside the window.
	 */
	protected static synchronized void scheduleNextAppUpdate(boolean checkAllowAutoLaunch) {
		if (!_configReady || _bgHandler == null) {
			Log.d(Config.LOG_ID, "scheduleNextAppUpdate()  Config not ready");
			return;
		}

		Date nextAlarmTime = null;
		// A missing appUpdate key makes getJSONObject throw, so the method only logs and schedules
		// nothing.
		try {
			JSONObject appUpdate = _config.getJSONObject("appUpdate");
			if (appUpdate != null) {
				Iterator<String> appUpdateKeyIt = appUpdate.keys();
				Date curDate = MiscHelper.getLocalCalendar().getTime();
				boolean allowAutoLaunch = false;
				while (appUpdateKeyIt.hasNext()) {
					String appUpdateKey = appUpdateKeyIt.next();
					JSONObject appUpdateInfo = appUpdate.getJSONObject(appUpdateKey);
					// One calendar holds the stop time first, then the start time on the same day
					Calendar update_date = MiscHelper.getLocalCalendar();
					// Integer division and remainder split HHMM; for example, 2330 gives hour 23
					// and minute 30.
					update_date.set(Calendar.HOUR_OF_DAY, appUpdateInfo.getInt("stop") / 100);
					update_date.set(Calendar.MINUTE, appUpdateInfo.getInt("stop") % 100);
					update_date.set(Calendar.SECOND, 0);
					Date stopTime = update_date.getTime();
					// A stop time already past today moves to tomorrow, and the start is then set
					// on that same day. For example, at 23:00 a window from 100 to 300 is
					// evaluated for tomorrow 01:00 to 03:00.
					if (stopTime.getTime() < curDate.getTime()) {
						update_date.add(Calendar.DATE, 1);
						stopTime = update_date.getTime();
					}
					update_date.set(Calendar.HOUR_OF_DAY, appUpdateInfo.getInt("start") / 100);
					update_date.set(Calendar.MINUTE, appUpdateInfo.getInt("start") % 100);
					Date startTime = update_date.getTime();
					if (curDate.getTime() >= startTime.getTime() && curDate.getTime() <= stopTime.getTime()) {
						allowAutoLaunch = true;
					}
					// The walk stops at the first slot after now, so only that slot from each
					// window competes for nextAlarmTime.
					while (startTime.getTime() <= stopTime.getTime()) {
						if (startTime.getTime() > curDate.getTime()) {
							if (nextAlarmTime == null || nextAlarmTime.getTime() > startTime.getTime()) {
								nextAlarmTime = startTime;
							}
							break;
						}
						update_date.add(Calendar.MINUTE, appUpdateInfo.getInt("frequency"));
						startTime = update_date.getTime();
					}
				}
				// Only one CHECK_APP_UPDATE message is kept pending. With checkAllowAutoLaunch set
				// and now inside a window it fires after one second; otherwise it fires at the
				// chosen slot, and the handler then restarts the app.
				if (nextAlarmTime != null) {
					_bgHandler.removeMessages(ReloadRunnable.CHECK_APP_UPDATE);
					if (checkAllowAutoLaunch && allowAutoLaunch) {
						Log.d(Config.LOG_ID, "scheduleNextAppUpdate()  Scheduled immediately");
						_bgHandler.sendEmptyMessageDelayed(ReloadRunnable.CHECK_APP_UPDATE, 1000);
					} else {
						Log.d(Config.LOG_ID, "scheduleNextAppUpdate()  Scheduled: " + nextAlarmTime.toLocaleString());
						long delayMilli = nextAlarmTime.getTime() - curDate.getTime();
						_bgHandler.sendEmptyMessageDelayed(ReloadRunnable.CHECK_APP_UPDATE, delayMilli);
					}
				}
			}
		} catch (Exception ex) {
			Log.d(Config.LOG_ID, "scheduleNextAppUpdate()  Exception Caught: " + ex.getMessage());
		}
	}

	/**
	 * Returns 3 until a config is ready, and also when the key is absent from the config.
	 */
	protected static int getMinClientVersionStalenessDays() {
		// Default to three days
		int result = 3;
		if (_configReady) {
			result = _config.optInt("min_client_version_staleness_days", 3);
		}
		Log.d(Config.LOG_ID, "getMinClientVersionStalenessDays()  return: " + result);
		return result;
	}

	/**
	 * Removing the pending check before posting a new one three seconds ahead means a burst of
	 * triggers (setConfig, radio changes, authentication failures) runs a single check.
	 */
	protected static void triggerCheckWifiProfiles() {
		if (_bgHandler != null) {
			_bgHandler.removeMessages(ReloadRunnable.CHECK_WIFI_CONFIGS);

			_bgHandler.sendEmptyMessageDelayed(ReloadRunnable.CHECK_WIFI_CONFIGS, 3000);
		}
	}

	/**
	 * Runs on the background thread through CHECK_WIFI_CONFIGS. It merges the exclusion lists and
	 * profile maps from the APK config and the loaded config, and stops if the device product is
	 * excluded or no profiles exist. It then turns on the radio and leaves an existing Wi-Fi
	 * connection alone. Otherwise it adds or updates and enables each profile, choosing the key
	 * from stored state, and may finally show a conflict dialog or a progress dialog with a retry.
	 */
	protected static synchronized void checkWifiProfiles(final Context context) {
		try {

			JSONObject apkConfig = ApkConfig.getConfig();
			JSONObject packageConfig = Config._config;
			JSONObject mergedWifiProfiles = new JSONObject();
			JSONArray arrWifiExclusions = new JSONArray();
			JSONArray currentWifiExclusions = null;
			JSONArray globalWifiExclusions = null;

			try {
				// A missing key makes getJSONArray throw, and the catch leaves the list null.
				currentWifiExclusions = apkConfig == null ? null : apkConfig.getJSONArray("wifi_exclusions");
			} catch (Exception ex) {
				/*
				 * Suppress
				 */
			}

			try {
				globalWifiExclusions = packageConfig == null ? null : packageConfig.getJSONArray("wifi_exclusions");
			} catch (Exception ex) {
				/*
				 * Suppress
				 */
			}

			// Step 1:  Add "override" wifi-exclusions to our arrWifiExclusions
			if (currentWifiExclusions != null) {
				for (int i = 0; i < currentWifiExclusions.length(); i++) {
					arrWifiExclusions.put(currentWifiExclusions.get(i));
				}
			}

			// Step 2:  Add "global" wifi-exclusions to our arrWifiExclusions array
			if (globalWifiExclusions != null) {
				for (int i = 0; i < globalWifiExclusions.length(); i++) {
					arrWifiExclusions.put(globalWifiExclusions.get(i));
				}
			}

			// Step 3:  Loop through arrWifiExclusions to see if we should exit early
			String deviceId = MiscHelper.getBuildProduct(context, false);
			Log.d(Config.LOG_ID, "checkWifiProfiles()  Device ID: " + deviceId);
			// Only an exact match against the unoverridden build product excludes the device.
			for (int i = 0; i < arrWifiExclusions.length(); i++) {
				if (deviceId.contentEquals(arrWifiExclusions.getString(i))) {
					Log.d(Config.LOG_ID, "checkWifiProfiles()  Device is in exclusion list.  Exiting");
					return;
				}
			}

			JSONObject currentWifiProfiles = null;
			JSONObject globalWifiProfiles = null;

			try {
				currentWifiProfiles = apkConfig == null ? null : apkConfig.getJSONObject("wifi_profiles");
			} catch (Exception ex) {
				/*
				 * Suppress
				 */
			}

			try {
				globalWifiProfiles = packageConfig == null ? null : packageConfig.getJSONObject("wifi_profiles");
			} catch (Exception ex) {
				/*
				 * Suppress
				 */
			}

			// Step 4:  Add "current" wifi_profiles (from APK)
			if (currentWifiProfiles != null) {
				for (Iterator iterator = currentWifiProfiles.keys(); iterator.hasNext(); ) {
					String key = (String) iterator.next();
					mergedWifiProfiles.put(key, currentWifiProfiles.get(key));
				}
			}

			// Step 5:  Add "global" profiles (from Config.json)
			if (globalWifiProfiles != null) {
				// Profiles from the loaded config are put after the APK ones, so for the same SSID
				// the config's entry replaces the APK's.
				for (Iterator iterator = globalWifiProfiles.keys(); iterator.hasNext(); ) {
					String key = (String) iterator.next();
					mergedWifiProfiles.put(key, globalWifiProfiles.get(key));
				}
			}

			// Step 6: Exit early if we don't have any wifi_profiles
			if (mergedWifiProfiles.length() <= 0) {
				return;
			}

			// Get our WifiManager
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager == null) {
				Log.d(Config.LOG_ID, "checkWifiProfiles()  Failed to get wifiManager instance");
				return;
			}

			// If the wifi radio is disabled, let's go ahead and enable it
			if ((wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED)
					|| (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLING)) {
				Log.d(Config.LOG_ID, "checkWifiProfiles()  Enabling Wi-Fi Radio");
				// Enabling is only requested; the method does not wait for the radio before
				// continuing.
				wifiManager.setWifiEnabled(true);
			}

			// If wireless is currently connected, leave the connection alone
			if ((wifiManager.getConnectionInfo() != null) && ConnectionWatcher.isWifiConnected()) {
				Log.d(Config.LOG_ID, "checkWifiProfiles()  Wi-Fi Currently Connected.  Exiting");
				return;
			}

			SharedPreferences pref = context.getApplicationContext().getSharedPreferences("vars",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();

			ArrayList<String> conflictingNetworks = new ArrayList<String>();
			boolean networkEnabled = false;
			Iterator<?> currentWifiProfileNetworks = mergedWifiProfiles.keys();

			// Each pass handles one profile. When the iterator is exhausted, the else branch does
			// the follow-up work and breaks. A continue jumps to the always-true condition, which
			// simply moves on to the next profile.
			do {

				// Add and enable the specified networks
				if (currentWifiProfileNetworks.hasNext()) {
					String key = (String) currentWifiProfileNetworks.next();
					JSONObject jwpObject = mergedWifiProfiles.getJSONObject(key);
					WifiConfiguration wc = new WifiConfiguration();
					// WifiConfiguration expects the SSID wrapped in double quotes.
					wc.SSID = "\"" + key + "\"";
					wc.hiddenSSID = jwpObject.getBoolean("hidden");
					String security = jwpObject.getString("security");
					String unencryptedKey = jwpObject.getString("key");
					try {
						// If decryption throws, the raw value read above stays as the key.
						unencryptedKey = AESUtils.decrypt(jwpObject.getString("key"));
					} catch (Exception e) {
						Log.d(Config.LOG_ID,
								"checkWifiProfiles()  Exception decrypting key for SSID " + key + "    " + e.getMessage());
					}

					// Choose the key to use from the alternate keys, based on the status of the previous attempt
					JSONObject jwpObject_alternate_keys = null;
					try {
						jwpObject_alternate_keys = jwpObject.getJSONObject("alternate_keys");
					} catch (Exception ex) {
						/*
						 * Suppress
						 */
					}

					// Per-SSID state lives in vars as <ssid>_current_key_index and
					// <ssid>_current_key_status. Example with alternate keys 1 and 2: index 0 with
					// status failed uses key 1 and sets index 1 with status unknown. A second
					// failure uses key 2. After a third failure no key 3 exists, so the index
					// resets to 0 and the SSID is skipped for that pass; the next pass, still
					// failed, starts again at key 1.
					int currentKeyIndex = pref.getInt(key + "_current_key_index", -1);
					if (-1 == currentKeyIndex) {
						// No key has been tried yet for this SSID
						if (jwpObject_alternate_keys != null) {
							editor.putInt(key + "_current_key_index", 0);
						}
					} else {
						String currentKeyStatus = pref.getString(key + "_current_key_status", "unknown");
						if (currentKeyStatus.equalsIgnoreCase("failed")) {
							if (jwpObject_alternate_keys != null) {
								editor.putInt(key + "_current_key_index", 0);
								Iterator<?> alternateKeysIt = jwpObject_alternate_keys.keys();
								boolean foundNextKey = false;
								while (alternateKeysIt.hasNext()) {
									String alternate_key = (String) alternateKeysIt.next();
									// Alternate key names must parse as integers; a non-numeric
									// name throws, and the outer catch ends the whole check.
									if (Integer.valueOf(alternate_key) == currentKeyIndex + 1) {
										Log.d(Config.LOG_ID,
												"checkWifiProfiles()  Using alternate key " + alternate_key + " for SSID " + key);
										editor.putInt(key + "_current_key_index", Integer.valueOf(alternate_key));
										editor.putString(key + "_current_key_status", "unknown");

										JSONObject alternateKeyObject = jwpObject_alternate_keys.getJSONObject(alternate_key);
										try {
											unencryptedKey = AESUtils.decrypt(alternateKeyObject.getString("key"));
										} catch (Exception e) {
											Log.d(Config.LOG_ID,
													"checkWifiProfiles()  Exception decrypting alternate key " + alternate_key
															+ " for SSID " + key + "    " + e.getMessage());
										}
										foundNextKey = true;
									}
								}
								if (!foundNextKey) {
									// No further alternate key, start over with the first key and skip this SSID
									editor.putInt(key + "_current_key_index", 0);
									editor.commit();
									continue;
								}
							}
						} else if (currentKeyStatus.equalsIgnoreCase("passed") && jwpObject_alternate_keys != null) {
							Iterator<?> alternateKeysIt = jwpObject_alternate_keys.keys();
							while (alternateKeysIt.hasNext()) {
								String alternate_key = (String) alternateKeysIt.next();
								if (Integer.valueOf(alternate_key) == currentKeyIndex) {
									Log.d(Config.LOG_ID,
											"checkWifiProfiles()  Using previous alternate key " + alternate_key + " for SSID " + key);

									JSONObject alternateKeyObject = jwpObject_alternate_keys.getJSONObject(alternate_key);
									try {
										unencryptedKey = AESUtils.decrypt(alternateKeyObject.getString("key"));
									} catch (Exception e) {
										Log.d(Config.LOG_ID,
												"checkWifiProfiles()  Exception decrypting alternate key " + alternate_key
														+ " for SSID " + key + "    " + e.getMessage());
									}
								}
							}
						}
					}

					// Index and status changes are committed before the network calls, so the
					// connectivity handler sees them when the connection result arrives.
					editor.commit();

					// PSK, WEP and open profiles each set the configuration bitsets by index. Any
					// other security value skips that SSID without touching the network list.
					if (security.contentEquals("wpapsk") || security.contentEquals("wpa2psk") || security.contentEquals("wpa3psk")) {
						wc.allowedAuthAlgorithms.set(0);
						wc.allowedGroupCiphers.set(3);
						wc.allowedGroupCiphers.set(2);
						wc.allowedKeyManagement.set(1);
						wc.allowedPairwiseCiphers.set(2);
						wc.allowedPairwiseCiphers.set(1);
						wc.allowedProtocols.set(1);
						wc.allowedProtocols.set(0);
						wc.preSharedKey = "\"" + unencryptedKey + "\"";
					} else if (security.contentEquals("wep")) {
						wc.allowedKeyManagement.set(0);
						wc.allowedAuthAlgorithms.set(0);
						wc.allowedAuthAlgorithms.set(1);
						wc.allowedGroupCiphers.set(1);
						wc.allowedGroupCiphers.set(0);
						// Keys of length 5, 13, 16 or 29 are wrapped in quotes; keys of any other
						// length are passed unchanged.
						if ((unencryptedKey.length() == 5) || (unencryptedKey.length() == 13) || (unencryptedKey.length() == 16)
								|| (unencryptedKey.length() == 29)) {
							// ASCII type
							wc.wepKeys[0] = "\"" + unencryptedKey + "\"";
						} else {
							// HEX type
							wc.wepKeys[0] = unencryptedKey;
						}
						wc.wepTxKeyIndex = 0;
					} else if (security.contentEquals("open")) {
						wc.allowedKeyManagement.set(0);
						wc.allowedAuthAlgorithms.set(0);
					} else {
						Log.d(Config.LOG_ID, "checkWifiProfiles()  Invalid security value: " + security);
						continue;
					}

					// Try to see if we find an existing match
					List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
					int networkId = -1;
					if (configuredNetworks != null) {
						for (int i = 0; i < configuredNetworks.size(); i++) {
							if (wc.SSID.contentEquals(configuredNetworks.get(i).SSID)
									&& wc.allowedKeyManagement.intersects(configuredNetworks.get(i).allowedKeyManagement)
									&& wc.allowedAuthAlgorithms.intersects(configuredNetworks.get(i).allowedAuthAlgorithms)) {
								networkId = configuredNetworks.get(i).networkId;
								wc.networkId = networkId;
								break;
							}
						}
					}

					Integer wifiNetID = -1;
					if (networkId != -1) {
						// We found a matching SSID
						Log.d(Config.LOG_ID, "checkWifiProfiles()  Update network ID: " + networkId);
						try {
							wifiNetID = wifiManager.updateNetwork(wc);
						} catch (Exception ex) {
							Log.d(Config.LOG_ID, "checkWifiProfiles()  Exception caught calling updateNetwork() with config: " + wc.toString());
						}
					} else {
						// We did not find a matching SSID
						try {
							wifiNetID = wifiManager.addNetwork(wc);
						} catch (Exception ex) {
							/*
							 * Suppress
							 */
						}
					}

					// updateNetwork and addNetwork return -1 on failure. Only a failed update of
					// an existing entry counts as a conflict.
					if (wifiNetID != -1) {
						Log.d(Config.LOG_ID, "checkWifiProfiles()  Enable network ID: " + wifiNetID);
						// Passing true also makes this the network to connect to; the time
						// recorded here holds off the error dialog for a minute.
						wifiManager.enableNetwork(wifiNetID, true);
						_lastWifiConfigEnabledTime = System.currentTimeMillis();
						networkEnabled = true;
					} else {

						if (networkId != -1) {
							// We were not able to update an existing network profile
							conflictingNetworks.add(wc.SSID);
							Log.d(Config.LOG_ID, "checkWifiProfiles()  Failed to update wifi profile");
						} else {
							Log.d(Config.LOG_ID, "checkWifiProfiles()  Failed to add wifi profile");
						}
					}
				} else {

					// The conflict dialog appears only when an activity exists, the device is not
					// connected and no profile was enabled in this run.
					if (!conflictingNetworks.isEmpty()) {

						if (_act == null) {
							Log.d(Config.LOG_ID, "checkWifiProfiles()  Skip Loading Conflict Dialog as _act is null");
						} else if (ConnectionWatcher.getConnectionState() == ConnectionWatcher.State.CONNECTED) {
							Log.d(Config.LOG_ID, "checkWifiProfiles()  Skip Loading Conflict Dialog as wifi is connected");
						} else if (networkEnabled) {
							Log.d(Config.LOG_ID,
									"checkWifiProfiles()  Skip Loading Conflict Dialog as at lease one wifi network was successfuly added/enabled");
						} else {
							dismissNetworkErrorDialog();

							Log.d(Config.LOG_ID, "checkWifiProfiles()  Loading Conflict Dialog");

							final AlertDialog _networkConflictDialog = new AlertDialog.Builder(_act).create();
							String conflictingNetworksStr = "";
							// The for-loop update clause appends one SSID per line, so the loop
							// body is empty.
							for (Iterator<String> iter = conflictingNetworks.iterator(); iter.hasNext(); conflictingNetworksStr += iter.next()
									+ "\n")
								;

							_networkConflictDialog.setTitle("Wi-Fi Network Conflict");
							_networkConflictDialog.setMessage(MiscHelper.getAppName(_ctx, false)
									+ " needs to be able to configure the following networks.  Click 'OK' to open Wi-Fi Settings and remove the conflicting network configurations listed below:\n\n"
									+ conflictingNetworksStr);

							_networkConflictDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();

									Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									_ctx.getApplicationContext().startActivity(intent);

									// After opening Wi-Fi settings the app exits without
									// restarting, so the user can remove the conflicting entries.
									MiscHelper.exitWithoutRestart(_act);

								}
							});

							_networkConflictDialog.setCancelable(true);
							_networkConflictDialog.setCanceledOnTouchOutside(false);
							// Storing the dialog suppresses showNetworkErrorDialog while it is
							// open and lets dismissNetworkErrorDialog close it.
							Config._networkConflictDialog = _networkConflictDialog;
							if (!_act.isFinishing()) {
								_networkConflictDialog.show();
							}

						}

					}

					// If a profile was enabled while no config is ready and the device is offline,
					// a progress dialog is shown and a forced retry is queued one second later,
					// with a 3000 ms base retry delay.
					if (networkEnabled) {
						if (_act != null) {
							if (ConnectionWatcher.getConnectionState() == ConnectionWatcher.State.CONNECTED) {
								Log.d(Config.LOG_ID, "checkWifiProfiles()  Skip Loading Config Dialog as wifi is connected");
							} else if (_configReady) {
								Log.d(Config.LOG_ID, "checkWifiProfiles()  Skip Loading Config Dialog as config is ready");
							} else {
								dismissNetworkErrorDialog();

								_networkConfigDialog = new ProgressDialog(_act);
								_networkConfigDialog.setMessage("Configuring Network Connection.  Please wait...");
								_networkConfigDialog.setCancelable(true);
								if (!_act.isFinishing()) {
									_networkConfigDialog.show();
								}

								// Give the new network a moment before retrying the config load
								Message msg = _bgHandler.obtainMessage(ReloadRunnable.RETRY_MESSAGE_CODE,
										new ReloadRunnable(true, 3000));
								_bgHandler.sendMessageDelayed(msg, 1000);
							}
						} else {
							Log.d(Config.LOG_ID, "checkWifiProfiles()  Skip Loading Config Dialog as _act is null");
						}
					}
					break;
				}
			} while (true);
		} catch (Exception ex) {
			Log.d(Config.LOG_ID, "checkWifiProfiles()  Exception creating/updating wifi config: " + ex.getMessage());
		}
	}

	/**
	 * A non-forced reload is subject to both the request-spacing and reload-period checks in
	 * ReloadRunnable.
	 */
	public static void reloadConfig() {
		reloadConfig(false);
	}

	/**
	 * Keeps one periodic reload pending, delayed by the reload period minus the time since the
	 * last refresh. Example: a period of 3600000 with the last refresh 1000000 ms ago gives
	 * 2600000. If there was no refresh yet, or it is older than the period, the full period is
	 * used.
	 */
	private static void updatePeriodicConfigReloadMessage(String reason) {
		if (_bgHandler == null) {
			Log.w(Config.LOG_ID, "** huh? _bgHandler = null");
			return;
		}
		// A pending reload is left untouched, even if it was scheduled for a different time.
		if (_bgHandler.hasMessages(ReloadRunnable.RELOAD_MESSAGE_CODE)) {
			Log.i(Config.LOG_ID, reason + ": Skipping updatePeriodicConfigReloadMessage() as a reload is already pending");
		} else {
			long lastRefreshMillis = 0l;

			if (Config._configLastRefresh > 0l) {
				long sinceLastRefresh = TimeSync.currentTimeMillis() - Config._configLastRefresh;
				if (sinceLastRefresh < Config.configReloadPeriod()) {
					lastRefreshMillis = sinceLastRefresh;
				}
			}

			final long delay = Config.configReloadPeriod() - lastRefreshMillis;

			_bgHandler.removeMessages(ReloadRunnable.RELOAD_MESSAGE_CODE);

			Log.i(Config.LOG_ID, reason + ": Reschedule reload in " + (delay / 1000) + " seconds");

			final Message msg = _bgHandler.obtainMessage(ReloadRunnable.RELOAD_MESSAGE_CODE, new ReloadRunnable(true));

			_bgHandler.sendMessageDelayed(msg, delay);
		}
	}

	/**
	 * True when the first app task's top activity class name contains either settings activity
	 * name. It is false when there is no activity, no task or no top activity. Callers use it to
	 * keep dialogs and fallbacks off the settings screens.
	 */
	public static boolean IsHiddenSettings() {

		boolean settingsActive = false;

		if (_act != null) {

			ActivityManager _am = (ActivityManager) _act.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
			if (_am != null) {
				List<ActivityManager.AppTask> tasks = _am.getAppTasks();
				if (tasks != null && !tasks.isEmpty() && tasks.get(0).getTaskInfo() != null && tasks.get(0).getTaskInfo().topActivity != null) {
					String topActivityName = tasks.get(0).getTaskInfo().topActivity.getClassName();
					if (topActivityName.contains("com.welvatro.demo.settings.SettingsLoginActivity")
							|| topActivityName.contains("com.welvatro.demo.settings.SettingsActivity")) {
						Log.i(Config.LOG_ID, "IsHiddenSettings(): Settings Activity is active. " + topActivityName);
						settingsActive = true;
					}
				} else {
					Log.d(Config.LOG_ID, "IsHiddenSettings(): Unable to retrieve top activity");
				}
			}
		}
		return settingsActive;
	}

	/**
	 * One config fetch attempt together with deciding what to schedule next. Forced runs skip both
	 * throttle checks. _retryDelay is the base for the next jittered retry after a fetch that
	 * returns nothing.
	 */
	private static class ReloadRunnable implements Runnable {

		private boolean _forcedReload;

		private long _retryDelay;

		/**
		 * Retry delays after a failure are clamped between 15 s and 200 s.
		 */
		public static final long MAX_RETRY_DELAY_MILLISECONDS = 200 * 1000;

		public static final long MIN_RETRY_DELAY_MILLISECONDS = 15 * 1000;

		/**
		 * The retry delay is multiplied by a random factor between 1 and 1.2.
		 */
		public static final double MAX_RANDOM_BACKOFF_PROPORTION = 0.2;

		/**
		 * Message codes for the background handler. removeMessages and hasMessages rely on each
		 * code being distinct.
		 */
		public static final int RETRY_MESSAGE_CODE = 101;

		public static final int RELOAD_MESSAGE_CODE = 102;

		public static final int CHECK_WIFI_CONFIGS = 103;

		public static final int CHECK_APP_UPDATE = 104;

		ReloadRunnable(boolean forced, long retryDelay) {
			_forcedReload = forced;
			_retryDelay = retryDelay;
		}

		ReloadRunnable(boolean forced) {
			this(forced, MIN_RETRY_DELAY_MILLISECONDS);
		}

		@Override
		public void run() {

			// Two clocks are used: TimeSync time for the reload period and device time for request
			// spacing, matching how each timestamp is stored.
			final long deviceTimeDelta = TimeSync.currentTimeMillis() - Config._configLastRefresh;
			final long deviceTimeDeltaRequest = System.currentTimeMillis() - Config._configLastRequestDeviceTime;
			final long minRequestPeriod = configMinRequestPeriod();

			// A negative delta, such as after the clock is set back, is not throttled. Example: a
			// minimum of 120000 ms with the last request 30000 ms ago skips the fetch and re-arms
			// the periodic reload.
			if (!_forcedReload && deviceTimeDeltaRequest >= 0 && deviceTimeDeltaRequest < minRequestPeriod) {
				Log.i(Config.LOG_ID, "** NOT loading config, previous request < " + minRequestPeriod);
				updatePeriodicConfigReloadMessage("ReloadRunnable::Run(1)");
				return;
			}

			// Only non-forced runs with a config already applied and a refresh within the reload
			// period are skipped here.
			if (!_forcedReload && _configReady && deviceTimeDelta > 0 && deviceTimeDelta < configReloadPeriod()) {
				Log.i(Config.LOG_ID, "** NOT loading config, last loaded too recently: " + deviceTimeDelta);
				updatePeriodicConfigReloadMessage("ReloadRunnable::Run(2)");
				return;
			}

			try {
				// The attempt time is saved before the fetch, so a failing request still counts
				// toward the minimum spacing.
				Config._configLastRequestDeviceTime = System.currentTimeMillis();
				final SharedPreferences.Editor editor = _prefs.edit();
				editor.putLong("_config_last_request", Config._configLastRequestDeviceTime);
				editor.commit();
				UrlHelper._debug1 = Config._configLastRequestDeviceTime;
				UrlHelper._debug3++;
			} catch (Exception e) {
				Log.e(Config.LOG_ID, "Caught exception: ", e);
			}

			Log.i(Config.LOG_ID, "** loading config, lastRefresh = " + Config._configLastRefresh);
			String configUrl = getUrl();

			// Swap experience handling
			JSONLoader.Response r;
			if (_act != null) {
				SharedPreferences pref = _act.getApplicationContext().getSharedPreferences("vars", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				// While the _default_ mapping is active, the URL built without it is tried first.
				// If that succeeds, the override is removed, cached data is cleared and the
				// process exits for a restart, so this response is never applied. If it fails, the
				// regular URL is fetched.
				if (pref.getBoolean("build_product_override_default_set", false)) {
					String alternateConfigUrl = getUrl(false);
					r = JSONLoader.loadFromUrl(alternateConfigUrl, !alternateConfigUrl.contains("experience_links"));
					if (r == null || r.statusCode != 200) {
						// Failure. Load the config from the regular url
						r = JSONLoader.loadFromUrl(configUrl, !configUrl.contains("experience_links"));
					} else {
						// Success. Remove experience override info from shared prefs and clear saved config and restart the app
						editor.remove("build_product_override");
						editor.remove("build_product_override_default_set");
						editor.commit();
						doExperienceSwapCleanup(_act);
						MiscHelper.restartSoon(_act, 5000, "change_experience");
						System.exit(0);
					}
				} else {
					r = JSONLoader.loadFromUrl(configUrl, !configUrl.contains("experience_links"));
				}
			} else {
				r = JSONLoader.loadFromUrl(configUrl, !configUrl.contains("experience_links"));
			}

			if (r != null) {

				// Any response, even an error status, closes the network error, config progress
				// and conflict dialogs.
				dismissNetworkErrorDialog();

				if (r.statusCode == 200) {
					Log.i(Config.LOG_ID, "config.json --> HTTP 200");
					if (r.obj != null) {
						try {
							// The file is written before setConfig so the same config loads from
							// cache on the next start. If the write throws, the config is still
							// applied, but _configLastRefresh is not updated.
							JSONLoader.writeToFile(_configFile, r.obj);
							Config._configLastRefresh = TimeSync.currentTimeMillis();
							if (r.etag != null) {
								// The stored ETag and time pair with the 304 branch below, which
								// keeps the current config.
								Persistence.putETag(configUrl, "config.json", r.mtime, r.etag);
							}
						} catch (Exception e) {
							Log.e(Config.LOG_ID, "Error saving config.json:", e);
						}

						setConfig(r.obj);
						// Use apk setting to decide if model id should be included in config url
						mConfigUrlIncludeModelId = (Boolean) ApkConfig.get("configUrlIncludeModelId", true);

						updatePeriodicConfigReloadMessage("ReloadRunnable::Run(3)");

					} else {
						Log.w(Config.LOG_ID, "r.obj is null! Error parsing config.json?");
					}

				} else if (r.statusCode == 304) {
					Log.i(Config.LOG_ID, "config.json --> HTTP " + r.statusCode);
					Config._configLastRefresh = TimeSync.currentTimeMillis();
					updatePeriodicConfigReloadMessage("ReloadRunnable::Run(4)");

				} else {
					Log.i(Config.LOG_ID, "config.json --> HTTP " + r.statusCode);

					if (_act != null) {

						// While a settings screen is on top, no dialog, fallback or retry is
						// started.
						if (IsHiddenSettings()) {
							return;
						}

						Boolean loadAlternateConfig = false;

						// The 404 fallbacks run in order. With the config segment, retry using the
						// model id. With no product override, set _default_ and retry. If
						// _default_ was already tried, clear it and show a not-found dialog or the
						// experience selector. If the override was set another way, go straight to
						// the selector.
						if (r.statusCode == 404) {

							if (!mConfigUrlIncludeModelId) {

								// Failed to retrieve config using config/ in the path.
								// Fall back to using the model/device/product id.
								mConfigUrlIncludeModelId = true;
								Log.i(Config.LOG_ID, "Failed to retrieve config. Fall back to using model (product) id");
								_bgHandler.removeMessages(RETRY_MESSAGE_CODE);
								// The retry is a forced run queued after one second, with a 3000
								// ms base delay in case it also returns nothing.
								final Message msg = _bgHandler.obtainMessage(RETRY_MESSAGE_CODE, new ReloadRunnable(true, 3000));
								_bgHandler.sendMessageDelayed(msg, 1000);

								return;
							}

							// HTTP Response 404.
							// Try mapping to _default_ and if that doesn't work prompt the user for the device
							SharedPreferences pref = _act.getApplicationContext().getSharedPreferences("vars", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = pref.edit();
							if (TextUtils.isEmpty(pref.getString("build_product_override", ""))) {
								// No override set, so let's try mapping using the default mapping
								Log.i(Config.LOG_ID, "Failed to retrieve configuration file for device: "
										+ MiscHelper.getBuildProduct(_ctx) + " Setting _default_ override");
								editor.putString("build_product_override", "_default_");
								editor.putBoolean("build_product_override_default_set", true);
								editor.commit();
								// Persistence.onUpgrade also runs during experience cleanup; here
								// it runs before the retry under the _default_ product.
								Persistence.onUpgrade(_ctx);
								_bgHandler.removeMessages(RETRY_MESSAGE_CODE);
								final Message msg = _bgHandler.obtainMessage(RETRY_MESSAGE_CODE, new ReloadRunnable(true, 3000));
								_bgHandler.sendMessageDelayed(msg, 1000);
								return;
							} else if (pref.getBoolean("build_product_override_default_set", false)) {
								// Failed to map using either the device or the _default_ mapping, so display error or prompt the user
								Log.i(Config.LOG_ID, "Failed to retrieve configuration file for either " + Build.PRODUCT
										+ " or _default_ devices");
								Log.i(Config.LOG_ID, "Clearing _default_ override");
								editor.remove("build_product_override");
								editor.remove("build_product_override_default_set");
								editor.commit();
								// The not-found dialog appears only when there is no branch
								// override and either the URL is not an experience_links URL or
								// the experience is smsi. All other cases go to the experience
								// selector.
								if (TextUtils.isEmpty(pref.getString("branch_override", ""))
										&& (!configUrl.contains("experience_links") || mExperienceID.equalsIgnoreCase("smsi"))) {
									AlertDialog d = new AlertDialog.Builder(_act).create();
									d.setTitle("Configuration Not Found");
									d.setMessage("Failed to retrieve configuration file for either of the following devices:\n\n" + Build.PRODUCT
											+ "\n\n_default_");
									d.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
											MiscHelper.exitWithoutRestart(_act);
										}
									});
									d.setCancelable(true);
									d.setCanceledOnTouchOutside(false);
									if (!_act.isFinishing()) {
										d.show();
									}
								} else {
									loadAlternateConfig = true;
								}
							} else {
								loadAlternateConfig = true;
							}

						} else if (ConnectionWatcher.getConnectionState() != ConnectionWatcher.State.CONNECTED) {
							showNetworkErrorDialog(_act, 5000, "Network connection needed", "no connection (config)");
						} else {
							Log.i(Config.LOG_ID,
									"Failed to retrieve configuration file for device: " + MiscHelper.getBuildProduct(_ctx));
							Toast.makeText(_ctx, "Failed to retrieve configuration file for device: " + MiscHelper.getBuildProduct(_ctx),
									Toast.LENGTH_LONG).show();
						}

						if (loadAlternateConfig) {
							Toast.makeText(_ctx, "Experience override, branch override, or device not found", Toast.LENGTH_LONG).show();
							// Deleting the cached file means a restart from the selector cannot
							// fall back on the config that just failed.
							clearSavedConfig();
							showExperienceSelectionDialog(_act, mInternalMode);
						}

					} else {
						Log.i(Config.LOG_ID, "Activity Context is null");
					}

				}

			} else {
				Log.i(Config.LOG_ID, "config.json --> null (no network?)");

				// With no config yet, the user sees the error dialog unless a Wi-Fi profile was
				// enabled in the last minute. For example, a profile enabled 20 s ago schedules a
				// retry in 40 s instead.
				if (!isReady()) {
					if (_act != null) {
						long newWifiProfilesExpectedDelta = System.currentTimeMillis() - _lastWifiConfigEnabledTime;
						if (newWifiProfilesExpectedDelta < (60 * 1000)) {
							// There is the potential that we just added Wi-Fi configurations that do not affect the connection state.
							// Retry after giving them some time.
							if (!_bgHandler.hasMessages(RETRY_MESSAGE_CODE)) {
								long reloadDelay = (60 * 1000) - newWifiProfilesExpectedDelta;
								Log.i(Config.LOG_ID, "Wi-Fi configurations recently created.  Schedule reload retry in "
										+ (reloadDelay / 1000) + " seconds");
								final Message msg = _bgHandler.obtainMessage(RETRY_MESSAGE_CODE, new ReloadRunnable(true, reloadDelay));
								_bgHandler.sendMessageDelayed(msg, reloadDelay);
							}
						} else {
							// Closing the progress dialog first is needed, because
							// showNetworkErrorDialog does nothing while it is set.
							if (_networkConfigDialog != null) {
								_networkConfigDialog.dismiss();
								_networkConfigDialog = null;
							}

							showNetworkErrorDialog(_act, 5000, "Network connection needed", "no connection (config)");
						}

					} else {
						Log.i(Config.LOG_ID, "config.json --> null (no activity context)");
					}

				} else if (!_bgHandler.hasMessages(RETRY_MESSAGE_CODE)) {
					// Add random jitter to the retry delay, then clamp it
					long retryDelayWithJitter = (long) (_retryDelay * (1 + (new Random().nextDouble() * MAX_RANDOM_BACKOFF_PROPORTION)));
					if (retryDelayWithJitter < MIN_RETRY_DELAY_MILLISECONDS) {
						retryDelayWithJitter = MIN_RETRY_DELAY_MILLISECONDS;
					}
					if (retryDelayWithJitter > MAX_RETRY_DELAY_MILLISECONDS) {
						retryDelayWithJitter = MAX_RETRY_DELAY_MILLISECONDS;
					}

					Log.i(Config.LOG_ID, "Failed to retrieve config. Posting retry with delay " + retryDelayWithJitter);
					final Message msg = _bgHandler.obtainMessage(RETRY_MESSAGE_CODE, new ReloadRunnable(true, retryDelayWithJitter));
					_bgHandler.sendMessageDelayed(msg, retryDelayWithJitter);
				}

			}

		}
	}

	/**
	 * Encrypts the text in the first field with AESUtils and writes the result into the second
	 * field. The positive button's listener is replaced in onShow so that tapping Encrypt does not
	 * close the dialog.
	 */
	public static void showEncryptionDialog(Context ctx) {

		final String errorTitle = "Encrypt String";
		final String errorMessage = "Enter String to Encrypt";
		final EditText input = new EditText(ctx);
		input.setInputType(InputType.TYPE_CLASS_TEXT);

		final EditText input2 = new EditText(ctx);
		input2.setInputType(InputType.TYPE_CLASS_TEXT);

		// The null listener only creates the button; its real click handler is attached once the
		// dialog is shown.
		final AlertDialog dlg = new AlertDialog.Builder(ctx).setPositiveButton("Encrypt", null).create();

		dlg.setTitle(errorTitle);
		dlg.setMessage(errorMessage);

		LinearLayout layout = new LinearLayout(ctx);
		layout.setOrientation(LinearLayout.VERTICAL);

		layout.addView(input);
		layout.addView(input2);
		dlg.setView(layout);
		dlg.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {

				Button btn_pos = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
				btn_pos.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String result;
						String stringToEncrypt = input.getText().toString();

						if (!TextUtils.isEmpty(stringToEncrypt)) {

							try {
								result = AESUtils.encrypt(stringToEncrypt);
								input2.setText(result);
								Log.i(LOG_ID, "Encrypt: " + result);
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					}
				});

			}

		});

		dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}

		});

		// Showing is skipped for a finishing activity; any other context shows the dialog
		// directly.
		if (ctx instanceof Activity) {
			if (!((Activity) ctx).isFinishing()) {
				dlg.show();
			}
		} else {
			dlg.show();
		}

	}

	/**
	 * Lets the user enter an experience id and, in internal mode, a product override, content
	 * version and branch. On OK, changed values are saved to vars, experience-dependent data is
	 * cleared and the app restarts. Cancel with no config ready restores the defaults and
	 * restarts.
	 */
	public static void showExperienceSelectionDialog(Context ctx, boolean internalMode) {

		mInternalMode = internalMode;

		/*
		 * Treat an overridden build product together with a non-default experience id as internal mode.
		 */
		if (MiscHelper.getBuildProduct(ctx).compareTo(Build.PRODUCT) != 0 && mExperienceID.compareToIgnoreCase("smsi") != 0) {
			mInternalMode = true;
		}

		SharedPreferences pref = ctx.getApplicationContext().getSharedPreferences("vars", Context.MODE_PRIVATE);
		if (pref.getBoolean("force_staging", false) || !TextUtils.isEmpty(mBranchOverride)) {
			mInternalMode = true;
		}

		final AlertDialog d = new AlertDialog.Builder(ctx).create();
		d.setTitle("Experience Selector");

		if (!mInternalMode) {
			d.setMessage("Enter Experience Code");
		}

		LinearLayout layout = new LinearLayout(ctx);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView tv1 = new TextView(ctx);
		tv1.setText("Experience Code:");
		final EditText input = new EditText(ctx);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setText(mExperienceID);

		TextView tv2 = new TextView(ctx);
		tv2.setText("Optional Product ID Override:");
		final EditText input2 = new EditText(ctx);
		input2.setInputType(InputType.TYPE_CLASS_TEXT);
		if (mInternalMode) {
			input2.setText(MiscHelper.getBuildProduct(ctx).compareTo(Build.PRODUCT) == 0 ? "" : MiscHelper.getBuildProduct(ctx));
		}

		TextView tv3 = new TextView(ctx);
		tv3.setText("Optional Content Version Override:");
		final EditText input3 = new EditText(ctx);
		input3.setInputType(InputType.TYPE_CLASS_TEXT);
		input3.setText(pref.getString("content_version_override", ""));

		TextView tv4 = new TextView(ctx);
		tv4.setText("Branch Override:");
		final Spinner spinner = new Spinner(ctx);

		List<String> list = new ArrayList<String>();
		list.add("<none>");
		list.add("pre-production");
		list.add("staging");
		list.add("development");
		list.add("sandbox1");
		list.add("sandbox2");
		list.add("sandbox3");
		list.add("sandbox4");
		list.add("sandbox5");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, list);
		spinner.setAdapter(adapter);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Measures one spinner row so the dropdown height fits all nine entries without scrolling.
		View item = adapter.getView(0, null, new FrameLayout(ctx));
		item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED));
		int height = item.getMeasuredHeight() * list.size();

		String branch_override = pref.getString("branch_override", "");
		int i = 0;
		spinner.setSelection(i);
		for (String b : list) {
			if (TextUtils.equals(branch_override, b)) {
				spinner.setSelection(i);
			}
			i++;
		}

		try {
			// Reflection reaches the spinner's private popup field. If any step fails, the listed
			// exceptions are caught and the default popup height is kept.
			Field popup = Spinner.class.getDeclaredField("mPopup");
			popup.setAccessible(true);
			ListPopupWindow popupWindow = (ListPopupWindow) popup.get(spinner);
			DisplayMetrics displayMetrics = new DisplayMetrics();
			_act.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

			/* Set popupWindow height in pixels */
			popupWindow.setHeight(height);
		} catch (NoClassDefFoundError | ClassCastException | NoSuchFieldException | IllegalAccessException | NullPointerException e) {
			Log.e(Config.LOG_ID, "showExperienceSelectionDialog(): Unable to find spinner popup: ", e);
		}

		if (mInternalMode) {
			layout.addView(tv1);
		}
		layout.addView(input);
		if (mInternalMode) {
			layout.addView(tv2);
			layout.addView(input2);
			layout.addView(tv3);
			layout.addView(input3);
			layout.addView(tv4);
			layout.addView(spinner);
		}
		d.setView(layout);

		d.setCanceledOnTouchOutside(false);

		// getBoolean's default comes from ApkConfig, so a loaded config's immersiveMode value
		// takes precedence over the APK value.
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Enable immersive mode according to config value
				if (Config.getBoolean("immersiveMode", (Boolean) ApkConfig.get(ApkConfig.IMMERSIVE_MODE, false))) {
					try {
						int runnableOptions = (View.SYSTEM_UI_FLAG_LOW_PROFILE
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide the navigation bar
								| View.SYSTEM_UI_FLAG_FULLSCREEN // hide the status bar
						);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							runnableOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
						} else {
							Log.w(Config.LOG_ID, "** can't use immersive mode due to Android version " + Build.VERSION.SDK_INT);
						}

						_act.getWindow().getDecorView().setSystemUiVisibility(runnableOptions);

						Log.i(Config.LOG_ID, "** auto-hid navigation **");
					} catch (Exception e) {
						Log.e(Config.LOG_ID, "** couldn't auto-hide navigation **", e);
					}
				} else {
					Log.i(Config.LOG_ID, "** not auto-hiding navigation **");
				}
			}

		});

		d.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();

				SharedPreferences pref = ctx.getApplicationContext().getSharedPreferences("vars", Context.MODE_PRIVATE);

				SharedPreferences.Editor editor = pref.edit();

				boolean optionChanged = false;

				// The experience id is lowercased and trimmed, and an empty entry falls back to
				// smsi.
				final String tempExperienceId = input.getText().toString().toLowerCase().trim();
				final String expId = TextUtils.isEmpty(tempExperienceId) ? "smsi" : tempExperienceId;
				if (!TextUtils.equals(expId, pref.getString("experience_id", "smsi"))) {
					editor.putString("experience_id", expId);
					optionChanged = true;
				}

				final String tempBuildProductOverride = input2.getText().toString().trim();
				if (!TextUtils.equals(tempBuildProductOverride, pref.getString("build_product_override", ""))) {
					editor.putString("build_product_override", tempBuildProductOverride);
					optionChanged = true;
				}

				final String tempContentVersion = input3.getText().toString().trim();
				// An empty content version removes the key, so getContentVersion falls back to its
				// built-in default.
				if (!TextUtils.equals(tempContentVersion, pref.getString("content_version_override", ""))) {
					if (!TextUtils.isEmpty(tempContentVersion)) {
						editor.putString("content_version_override", tempContentVersion);
					} else {
						editor.remove("content_version_override");
					}
					optionChanged = true;
				}

				String temp_branch_override = spinner.getSelectedItem().toString();
				temp_branch_override = TextUtils.equals(temp_branch_override, "<none>") ? "" : temp_branch_override;
				if (!TextUtils.equals(pref.getString("branch_override", ""), temp_branch_override)) {
					editor.putString("branch_override", temp_branch_override);
					optionChanged = true;
				}

				// A restart also happens when nothing changed but no config is loaded yet, so
				// startup is tried again from scratch.
				if (optionChanged || !isReady()) {
					editor.commit();
					doExperienceSwapCleanup(ctx);
					MiscHelper.restartSoon(ctx, 5000, "change_experience");

					if (ctx instanceof Activity) {
						Activity act = (Activity) ctx;
						// Both the settings activity and the main activity are finished before the
						// process exits.
						if (IsHiddenSettings()) {
							Log.i(Config.LOG_ID, "Calling finishAndRemoveTask on Settings activity");
							act.finishAndRemoveTask();
							_act.finishAndRemoveTask();
						}
					}

					Logger.inst.close();
					System.exit(0);
				}

			}

		});

		d.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();

				// Only applies when no config is loaded. It resets the experience, product
				// override and force staging, but leaves the content version and branch override
				// as they are.
				if (!isReady()) {
					// Set default experience and device, and clear staging
					SharedPreferences pref = ctx.getApplicationContext().getSharedPreferences("vars", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					editor.putString("experience_id", "smsi");
					editor.putString("build_product_override", "");
					editor.putBoolean("force_staging", false);
					editor.commit();
					doExperienceSwapCleanup(ctx);
					MiscHelper.restartSoon(ctx, 5000, "restore_default_experience");
					System.exit(0);
				}

			}

		});

		if (ctx instanceof Activity) {
			if (!((Activity) ctx).isFinishing()) {
				d.show();
			}
		} else {
			d.show();
		}

	}

	/**
	 * Clears the state that depends on the current experience: the saved config, Persistence and
	 * RemoteFile data, jar files whose name contains _DEFAULT__lib_vc, and the app_webview
	 * directory. It then notifies PackageContainer.
	 */
	private static void doExperienceSwapCleanup(Context ctx) {
		clearSavedConfig();

		Persistence.onUpgrade(ctx);

		RemoteFile.onUpgrade(ctx);

		File filesDir = ctx.getApplicationContext().getFilesDir();

		// Delete any _DEFAULT__lib_vc jar files
		List<File> libList = MiscHelper.listFilesInDir(filesDir, ".jar");
		if (libList != null) {
			for (File lib : libList) {
				if (lib.getName().contains("_DEFAULT__lib_vc")) {
					lib.delete();
				}
			}
		}

		// Clear the app_webview directory next to the files directory
		Log.d(LOG_ID, "ADA-632: Deleting app_webview folder");
		// Going up one level from the files directory reaches the sibling app_webview directory in
		// the app's data directory.
		File o = new File(filesDir, "../app_webview");
		MiscHelper.clearDir(o);
		o.delete();

		PackageContainer.onPackageUrlChanged(true);
	}

	/**
	 * One reference per dialog kind; showNetworkErrorDialog stays quiet while the config or
	 * conflict dialog is set.
	 */
	private static AlertDialog _networkErrorDialog;

	private static ProgressDialog _networkConfigDialog;

	private static AlertDialog _networkConflictDialog;

	/**
	 * Shows a non-cancelable dialog whose only button restarts the app after retryTime ms and ends
	 * the process. Any earlier error dialog is closed first so only one is tracked.
	 */
	public static void showNetworkErrorDialog(Context ctx, final long retryTime, final String title, final String reason) {

		/*
		 * Do not show the network error dialog while hidden settings, the Network Conflict Dialog
		 * or the Network Config Dialog is active
		 */
		if (IsHiddenSettings()) {
			Log.d(Config.LOG_ID, "showNetworkErrorDialog()  Skipping as hidden settings is active");
			return;
		} else if (_networkConflictDialog != null) {
			Log.d(Config.LOG_ID, "showNetworkErrorDialog()  Skipping as _networkConflictDialog is active");
			return;
		} else if (_networkConfigDialog != null) {
			Log.d(Config.LOG_ID, "showNetworkErrorDialog()  Skipping as _networkConfigDialog is active");
			return;
		}

		dismissNetworkErrorDialog();
		final AlertDialog d = new AlertDialog.Builder(ctx).create();

		d.setTitle(title);
		d.setMessage(getNetworkErrorString());

		d.setButton(DialogInterface.BUTTON_POSITIVE, "Try Again", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				_networkErrorDialog = null;

				MiscHelper.restartSoon(ctx, retryTime, reason);
				System.exit(0);
			}

		});

		d.setCancelable(false);
		d.setCanceledOnTouchOutside(false);
		_networkErrorDialog = d;
		if (ctx instanceof Activity) {
			if (!((Activity) ctx).isFinishing()) {
				d.show();
			}
		} else {
			d.show();
		}

		// Resetting the request time makes the next fetch attempt bypass the minimum spacing.
		_configLastRequestDeviceTime = -1;
	}

	/**
	 * Closes every tracked dialog and clears its reference, which re-enables
	 * showNetworkErrorDialog.
	 */
	public static void dismissNetworkErrorDialog() {

		if (_networkErrorDialog != null) {
			_networkErrorDialog.dismiss();
			_networkErrorDialog = null;
		}
		if (_networkConfigDialog != null) {
			_networkConfigDialog.dismiss();
			_networkConfigDialog = null;
		}
		if (_networkConflictDialog != null) {
			_networkConflictDialog.dismiss();
			_networkConflictDialog = null;
		}

	}

	/**
	 * Posts a fetch to the background thread; it is skipped when no thread exists or no URL can be
	 * built. The posted runnable carries no message code, so removeMessages for the retry or
	 * reload codes does not cancel it.
	 */
	public static void reloadConfig(boolean forced) {

		if (_bgHandler == null) {
			Log.w(Config.LOG_ID, "** huh? _bgHandler = null");
			return;
		}

		if (getUrl() != null) {
			Log.i(Config.LOG_ID, "** queuing config load, lastRefresh = " + Config._configLastRefresh);
			_bgHandler.post(new ReloadRunnable(forced));
		}

	}

	/**
	 * Overwrites the stored ETag for the current config URL with a placeholder and a zero time;
	 * without a URL it does nothing.
	 */
	public static void clearETag() {

		String url = getUrl();

		if (url != null)
			Persistence.putETag(url, "config.json", 0, "_");

	}

	/**
	 * Returns the start_main_intent resource, or the built-in name when the lookup throws.
	 */
	public static String getMainIntentName(Context _ctx) {

		String startIntent = "com.welvatro.demo.StartMainTab";

		try {
			int resId = ResourceProxy.getStringRes("start_main_intent");
			startIntent = _ctx.getResources().getString(resId);
		} catch (Exception ex) {
			Log.w(LOG_ID, "Failed to get main intent name", ex);
		}

		return startIntent;

	}

	/**
	 * Uses the networkErrorMessage APK value, or the resource string when that is absent, as a
	 * format string with the app name as its only argument.
	 */
	private static String getNetworkErrorString() {

		String networkError = null;
		try {
			int resId = ResourceProxy.getStringRes("network_error_message");
			networkError = _ctx.getString(resId);
		} catch (Exception ex) {
			Log.e(LOG_ID, "No network error message was defined in resources!");
		}

		return String.format((String) ApkConfig.get("networkErrorMessage", networkError), MiscHelper.getAppName(_ctx, false));

	}

	public static JSONObject getGlobalObject(String key) {
		return _config.optJSONObject(key);
	}

	public static JSONArray getGlobalArray(String key) {
		return _config.optJSONArray(key);
	}

	public static JSONObject getPackageMap() {
		return _config.optJSONObject("package_map");
	}

	/**
	 * Get a core value from wherever it was loaded from
	 **/
	public static Object getAnyCore(String key, Object dflt) {
		// Before the config is ready, or when the key is absent from it, the value comes from
		// ApkConfig. JSON null and Java null both become dflt.
		Object result = null;

		if (isReady() && Config._config.has(key)) {
			result = Config._config.opt(key);
		} else {
			result = ApkConfig.get(key, null);
		}

		if (result == JSONObject.NULL || result == null) {
			result = dflt;
		}

		return result;

	}

	/**
	 * Get a config value from either the campaign (if non-null) then config
	 **/
	public static Object getAny(String key, boolean checkCampaign, boolean checkConfig) {

		// After setConfig the campaign and config are the same object, so both sources return the
		// same value.
		Object result = null;

		if (!checkCampaign && !checkConfig)
			Log.w(LOG_ID, "getAny called with no allowed sources!");

		if (checkCampaign)
			result = Config._campaign.opt(key);
		if (checkConfig && result == null)
			result = Config._config.opt(key);
		return result;

	}

	/**
	 * Get a campaign value if non-null, otherwise config value if non-null, otherwise null
	 **/
	public static JSONObject getObject(String key) {
		Object result = Config._campaign.optJSONObject(key);
		if (result == null)
			result = Config._config.optJSONObject(key);
		return (JSONObject) result;
	}

	/**
	 * Get a campaign value if non-null, otherwise config value if non-null, otherwise null
	 **/
	public static JSONArray getArray(String key) {
		Object result = Config._campaign.optJSONArray(key);
		if (result == null)
			result = Config._config.optJSONArray(key);
		return (JSONArray) result;

	}

	/**
	 * Get a campaign value if non-null, otherwise config value if non-null, otherwise defaultValue
	 **/
	public static int getInt(String key, int defaultValue) {
		// The config lookup supplies the fallback for the campaign lookup, and defaultValue
		// supplies the fallback for the config lookup. A value that cannot be read as a number
		// counts as missing.
		return Config._campaign.optInt(key, Config._config.optInt(key, defaultValue));
	}

	/**
	 * Get a campaign value if non-null, otherwise config value if non-null, otherwise 0
	 **/
	public static int getInt(String key) {
		return getInt(key, 0);
	}

	/**
	 * Get a campaign value if non-null, otherwise config value if non-null, otherwise defaultValue
	 **/
	public static long getLong(String key, long defaultValue) {
		return Config._campaign.optLong(key, Config._config.optLong(key, defaultValue));
	}

	/**
	 * Get a campaign value if non-null, otherwise config value if non-null, otherwise 0
	 **/
	public static long getLong(String key) {
		return getLong(key, 0);
	}

	/**
	 * Get a campaign value if non-null, otherwise config value if non-null, otherwise defaultValue
	 **/
	public static boolean getBoolean(String key, boolean defaultValue) {
		return Config._campaign.optBoolean(key, Config._config.optBoolean(key, defaultValue));
	}

	/**
	 * Get a campaign value if non-null, otherwise config value if non-null, otherwise false
	 **/
	public static boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	/**
	 * Get a campaign value if non-null, otherwise config value if non-null, otherwise defaultValue
	 **/
	public static String getString(String key, String defaultValue) {
		return Config._campaign.optString(key, Config._config.optString(key, defaultValue));
	}

	/**
	 * Get a campaign value if non-null, otherwise config value if non-null, otherwise null
	 **/
	public static String getString(String key) {
		return getString(key, null);
	}

	public static boolean has(String key) {
		return Config._config.has(key);
	}

	/**
	 * Reads only _config, so before any config is applied it returns false.
	 */
	public static boolean isDebugMode() {
		return _config.optBoolean("debug", false);
	}

	/** runArray logic **/

	public static void doActionArray(final JSONArray cmd) throws Exception {

		// cmd[0] names the action. For evaluate_config, cmd[1] and cmd[2] are read as booleans and
		// default to false when missing.
		String action = cmd.getString(0);

		if (action.equals("evaluate_config")) {
			DemoActivity._latestDemoActivity.evaluateConfig(cmd.optBoolean(1), cmd.optBoolean(2));
		} else if (action.equals("wifi_connect")) {
			doAction_wifiConnect(cmd);
		} else if (action.equals("wifi_disconnect")) {
			doAction_wifiDisconnect(cmd);
		} else if (action.equals("test_connection")) {
			Log.e(LOG_ID, "doActionArray[test_connection] no longer available");
		} else {
			Log.w(LOG_ID, "doAction: unknown array action: " + action);
		}

	}

	/**
	 * cmd[1] is a regular expression that must match the whole configured SSID, which includes its
	 * quotes. cmd[2] sets enableNetwork's connect flag and defaults to false. A null ssid only
	 * turns Wi-Fi on and logs the configured networks.
	 */
	public static void doAction_wifiConnect(JSONArray cmd) {

		String ssid = cmd.optString(1, null);

		Log.i(LOG_ID, "doAction_wifiConnect: " + ssid);

		try {

			final WifiManager wm = (WifiManager) _ctx.getSystemService(Context.WIFI_SERVICE);

			wm.setWifiEnabled(true);

			final WifiInfo current = wm.getConnectionInfo();
			final List<WifiConfiguration> configs = wm.getConfiguredNetworks();

			// The logging happens in the for-loop update clause; the body is empty.
			for (final Iterator<WifiConfiguration> it = configs.iterator(); it.hasNext(); Log.i(LOG_ID, "configured wifi network: " + it
					.next().SSID))
				;

			if (ssid != null) {
				for (final Iterator<WifiConfiguration> it = configs.iterator(); it.hasNext(); ) {
					final WifiConfiguration config = it.next();
					if (config.SSID.matches(ssid)) {
						if (current != null && current.getNetworkId() == config.networkId) {
							Log.i(LOG_ID, "already connected to requested network " + config.toString());
						} else {
							Log.i(LOG_ID, "configured network matches requested SSID. connecting: " + config.toString());
							wm.enableNetwork(config.networkId, cmd.optBoolean(2, false));
						}
					}
				}
			}

		} catch (Exception e) {
			Log.e(LOG_ID, "Caught exception: ", e);
		}

	}

	/**
	 * Disconnects by turning the Wi-Fi radio off entirely.
	 */
	public static void doAction_wifiDisconnect(JSONArray cmd) {

		Log.i(LOG_ID, "doAction_wifiDisconnect");

		try {
			final WifiManager wm = (WifiManager) _ctx.getSystemService(Context.WIFI_SERVICE);
			wm.setWifiEnabled(false);
		} catch (Exception e) {
			Log.e(LOG_ID, "Caught exception: ", e);
		}

	}

	/**
	 * Only paths starting with config/ are handled. For example, config/logUrl looks up logUrl,
	 * with script[1] and script[2] choosing the sources and defaulting to true. Anything else
	 * returns null.
	 */
	public static Object eval(JSONArray script) {
		try {

			String path = script.optString(0);

			if (path.startsWith("config/")) {
				return getAny(path.substring(path.indexOf('/') + 1), script.optBoolean(1, true), script.optBoolean(2, true));
			}
		} catch (Exception e) {
			Log.e(LOG_ID, "Caught exception: ", e);
		}
		return null;
	}

	/**
	 * The stem_url entry holds the full config URL from getUrl, not the stem.
	 */
	public static void getConfigInfo(Context context, Map dst) {

		dst.put("configReady", _configReady);
		dst.put("stem_url", Config.getUrl());
		dst.put("logUrl", Config.getString("logUrl"));
		dst.put("configLastPackagesUrl", _configLastPackagesUrl);
		dst.put("currentPackageName", PackageContainer.currentPackageName());
		dst.put("experienceID", mExperienceID);

		dst.put("global_config", _config);
		dst.put("package_config", PackageContainer.getContainer().getConfig());

	}

	/**
	 * Adds the required packages and the active package to the loaded set, then maps each to its
	 * manifest URL, alongside active_package.
	 */
	public static void getPackageInfo(Context context, Map dst) {

		String currentPackageName = PackageContainer.getActivePackage(context);
		dst.put("active_package", PackageMirror.getManifestUrl(context, currentPackageName));

		Set<String> allPackages = PackageContainer.getRequiredPackages(context);
		Set<String> loadedPackages = PackageContainer.getLoadedPackages(context);

		allPackages.add(currentPackageName);
		loadedPackages.addAll(allPackages);

		for (String pkg : loadedPackages) {
			dst.put(pkg, PackageMirror.getManifestUrl(context, pkg));
		}

	}

}
