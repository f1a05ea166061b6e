package com.welvatro.demo.lib.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvatro.demo.lib.ApkConfig;
import com.welvatro.util.Log;

import java.util.List;
import java.util.Random;

import org.json.JSONObject;

/**
 * Analytics info for the app itself -- not any page or WebView inside it.
 */
public class AppAnalytics implements IAnalytics {
  private final static String LOG_ID = AppAnalytics.class.getSimpleName();

  // Analytics data we store.
  public static final String KEY_APP_VERSION = "appVersion";
  public static final String KEY_LIB_VERSION = "libVersion";
  public static final String KEY_GPS_VERSION = "gpsVersion";
  public static final String KEY_START_REASON = "startReason";
  public static final String KEY_STOP_REASON = "stopReason";
  public static final String KEY_DAYS_UPDATE_DETECTED = "daysUpdateDetected";
  public static final String KEY_UPDATE_AVAILABLE = "updateAvailable";
  public static final String KEY_LAST_UPDATE_ALERT = "lastUpdateAlert";
  public static final String KEY_APP_ID = "appid";
  public static final String KEY_LIB_INSTALL_TIME = "libInstallTime";
  public static final String KEY_APP_INSTALL_TIME = "appInstallTime";
  public static final String KEY_UPTIME = "uptime";

  // Default min and max reporting offset.
  private static final int DEFAULT_APP_MAX_REPORTING_OFFSET_MILLIS = 1000 * 60 * 60 * 9;
  private static final int DEFAULT_APP_MIN_REPORTING_OFFSET_MILLIS = 1000 * 60 * 60 * 8;

  // Shared preferences key for offset calculations.
  private static final String PREFSKEY_APP_REPORTING_OFFSET = "app_offset";
  private static final String PREFSKEY_MAX_OFFSET = "appMaxReportingOffsetMillis";
  private static final String PREFSKEY_MIN_OFFSET = "appMinReportingOffsetMillis";

  private static AppAnalytics instance;
  private AnalyticsEngine engine;

  /**
   * Constructor sets up the VBI engine.
   */
  private AppAnalytics(Context ctx) {
    Log.d(LOG_ID, "AppAnalytics()");
    this.engine = new AnalyticsEngine(ctx, this, 3, "app");

    int maxOffset = (int)ApkConfig.get(
        PREFSKEY_MAX_OFFSET, DEFAULT_APP_MAX_REPORTING_OFFSET_MILLIS);
    int minOffset = (int)ApkConfig.get(
        PREFSKEY_MIN_OFFSET, DEFAULT_APP_MIN_REPORTING_OFFSET_MILLIS);

    // Assign our reporting offset.
    final SharedPreferences prefs = ctx.getSharedPreferences(AnalyticsEngine.ANALYTICS_PREFS, Context.MODE_PRIVATE);
    int reportingOffset = prefs.getInt(PREFSKEY_APP_REPORTING_OFFSET, 0);
    if (reportingOffset == 0 && maxOffset > 0) {
      // We don't have a sensible reporting offset, so establish a random one
      // within the configured range.
      reportingOffset = new Random().nextInt(maxOffset - minOffset) + minOffset;
      Log.d(LOG_ID, "AppAnalytics(): Established new offset: " + reportingOffset);
      SharedPreferences.Editor pEditor = prefs.edit();
      pEditor.putInt(PREFSKEY_APP_REPORTING_OFFSET, reportingOffset);
      pEditor.apply();
    }
    Log.d(LOG_ID, "AppAnalytics(): min offset = " + minOffset + ", max offset = " + maxOffset + ", established offset = " + reportingOffset);
    engine.setReportingOffsetMillis(reportingOffset);
    engine.onResume();
  }

  /**
   * Get the instance of the app analytics.
   */
  public static AppAnalytics getInstance(Context ctx) {
    if (instance == null) {
      instance = new AppAnalytics(ctx);
    }
    return instance;
  }

  @Override
  public void clear(JSONObject finalData) {
    Log.d(LOG_ID, "clear()");
  }

  @Override
  public void collect(Context ctx) {
    Log.d(LOG_ID, "collect()");
  }

  /**
   * For non-array data, passes the data to the engine.
   */
  public void add(String key, String value) {
    engine.add(key, value);
  }
  public void add(String key, long value) {
    engine.add(key, value);
  }
  public void add(String key, double value) {
    engine.add(key, value);
  }
  public void add(String key, boolean value) {
    engine.add(key, value);
  }

  /**
   * For array data, sends the key and array of objects to
   * the engine.
   */
  public void add(String key, List<Object> value) {
    engine.add(key, value);
  }

  /**
   * Tells the Engine that we're done adding data and should send it
   * to the server.
   */
  public void allDataCollected() {
    engine.allDataCollected(0);
  }

  @Override
  public boolean isEnabled() {
    return engine.isEnabled();
  }
  @Override
  public boolean isVBIv3Enabled() {
    return engine.isVBIv3Enabled();
  }
}
