/*
 * Wraps an event engine named "battery" in a process-wide singleton that callers fill directly.
 * Values go in through the add overloads (text, double, boolean), and allDataCollected ends the
 * event. clear and collect only log, since this class gathers nothing on its own.
 */
package com.welvatro.demo.lib.analytics;

import android.content.Context;

import com.welvatro.util.Log;

import org.json.JSONObject;

/**
 * Analytics events for changes of the battery: charge, temperature and charging.
 */
public class BatteryAnalytics implements IAnalytics {
  private final static String LOG_ID = BatteryAnalytics.class.getSimpleName();

  private static BatteryAnalytics instance;
  private final AnalyticsEngine engine;

  private BatteryAnalytics(Context ctx) {
    Log.d(LOG_ID, "BatteryAnalytics()");
    engine = new AnalyticsEngine(ctx, this, AnalyticsEngine.REPORTING_TYPE_EVENT, "battery");
    engine.onResume();
  }

  /**
   * Synchronized so that concurrent first calls build a single engine. Keeping the application
   * context stops an Activity from being held for the life of the process.
   */
  public static synchronized BatteryAnalytics getInstance(Context ctx) {
    if (instance == null) {
      instance = new BatteryAnalytics(ctx.getApplicationContext());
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

  public void add(String key, String value) {
    engine.add(key, value);
  }
  public void add(String key, double value) {
    engine.add(key, value);
  }
  public void add(String key, boolean value) {
    engine.add(key, value);
  }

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
