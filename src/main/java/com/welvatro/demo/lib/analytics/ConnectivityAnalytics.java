/*
 * Keeps one event engine named "connectivity" per process, filled by whoever observes the network.
 * Callers add text, long or boolean values and then call allDataCollected to end the event.
 * Nothing is gathered here, so clear and collect only log.
 */
package com.welvatro.demo.lib.analytics;

import android.content.Context;

import com.welvatro.util.Log;

import org.json.JSONObject;

/**
 * Analytics events for changes of the network connection.
 */
public class ConnectivityAnalytics implements IAnalytics {
  private final static String LOG_ID = ConnectivityAnalytics.class.getSimpleName();

  private static ConnectivityAnalytics instance;
  private final AnalyticsEngine engine;

  private ConnectivityAnalytics(Context ctx) {
    Log.d(LOG_ID, "ConnectivityAnalytics()");
    engine = new AnalyticsEngine(ctx, this, AnalyticsEngine.REPORTING_TYPE_EVENT, "connectivity");
    engine.onResume();
  }

  /**
   * Only the first call builds the engine, under the class lock. The engine keeps the application
   * context rather than the caller's, so no Activity stays referenced after it closes.
   */
  public static synchronized ConnectivityAnalytics getInstance(Context ctx) {
    if (instance == null) {
      instance = new ConnectivityAnalytics(ctx.getApplicationContext());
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
  public void add(String key, long value) {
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
