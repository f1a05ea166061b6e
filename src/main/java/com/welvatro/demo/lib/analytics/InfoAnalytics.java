/*
 * Reports the device profile and store ID as one event through an event engine named "info".
 * setInfo adds both values and closes the event at once, so each call gives one complete record.
 * clear and collect only log, since all data comes from setInfo.
 */
package com.welvatro.demo.lib.analytics;

import android.content.Context;

import com.welvatro.util.Log;

import org.json.JSONObject;

/**
 * The setup of the device: its profile and the store it is in.
 */
public class InfoAnalytics implements IAnalytics {
  private final static String LOG_ID = InfoAnalytics.class.getSimpleName();

  private static InfoAnalytics instance;
  private final AnalyticsEngine engine;

  private InfoAnalytics(Context ctx) {
    Log.d(LOG_ID, "InfoAnalytics()");
    engine = new AnalyticsEngine(ctx, this, AnalyticsEngine.REPORTING_TYPE_EVENT, "info");
    engine.onResume();
  }

  /**
   * Synchronized so that concurrent first calls build one engine. The application context is kept
   * so that no Activity outlives its screen.
   */
  public static synchronized InfoAnalytics getInstance(Context ctx) {
    if (instance == null) {
      instance = new InfoAnalytics(ctx.getApplicationContext());
    }
    return instance;
  }

  public void setInfo(Context ctx, String deviceProfile, String storeId) {
    Log.d(LOG_ID, "setInfo(" + deviceProfile + ", " + storeId + ")");
    engine.add("deviceProfile", deviceProfile);
    engine.add("storeId", storeId);
    engine.allDataCollected(0);
  }

  @Override
  public void clear(JSONObject finalData) {
    Log.d(LOG_ID, "clear()");
  }

  @Override
  public void collect(Context ctx) {
    Log.d(LOG_ID, "collect()");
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
