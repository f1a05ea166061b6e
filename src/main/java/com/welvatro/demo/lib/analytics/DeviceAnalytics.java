/*
 * Sends a description of the device through a daily engine named "device": manufacturer, model,
 * Android release and the app's version name. The constructor calls collect right after onResume,
 * so the first values are gathered as soon as the singleton exists. Per IAnalytics, the engine
 * calls collect again when a report is due. getInstance builds the singleton once, under a lock,
 * on the application context.
 */
package com.welvatro.demo.lib.analytics;

import android.content.Context;
import android.os.Build;

import com.welvatro.util.Log;
import com.welvatro.util.SystemConfig;

import org.json.JSONObject;

/**
 * A daily description of the device: model, system and app versions.
 */
public class DeviceAnalytics implements IAnalytics {
  private final static String LOG_ID = DeviceAnalytics.class.getSimpleName();

  private static DeviceAnalytics instance;
  private final AnalyticsEngine engine;

  private DeviceAnalytics(Context ctx) {
    Log.d(LOG_ID, "DeviceAnalytics()");
    engine = new AnalyticsEngine(ctx, this, AnalyticsEngine.REPORTING_TYPE_DAILY, "device");
    engine.onResume();
    collect(ctx);
  }

  public static synchronized DeviceAnalytics getInstance(Context ctx) {
    if (instance == null) {
      instance = new DeviceAnalytics(ctx.getApplicationContext());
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
    engine.add("manufacturer", Build.MANUFACTURER);
    engine.add("model", Build.MODEL);
    engine.add("osVersion", Build.VERSION.RELEASE);
    engine.add("appVersion", SystemConfig.packageVersionName);
    // All four values are added before the event is closed.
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
