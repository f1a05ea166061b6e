/*
 * Reports the time since boot every hour through a periodic engine named "heartbeat". suspend and
 * resume pause and restart that schedule. collect, called by the engine when a report is due, adds
 * the uptime and closes the report.
 */
package com.welvatro.demo.lib.analytics;

import android.content.Context;
import android.os.SystemClock;

import com.welvatro.util.Log;

import org.json.JSONObject;

/**
 * A periodic sign of life, with the time since boot. Suspended while the network is down.
 */
public class HeartbeatAnalytics implements IAnalytics {
  private final static String LOG_ID = HeartbeatAnalytics.class.getSimpleName();
  /**
   * 1000 * 60 * 60 = 3,600,000 ms, one hour, which still fits an int.
   */
  private static final int HEARTBEAT_PERIOD_MILLIS = 1000 * 60 * 60;

  private static HeartbeatAnalytics instance;
  private final AnalyticsEngine engine;

  private HeartbeatAnalytics(Context ctx) {
    Log.d(LOG_ID, "HeartbeatAnalytics()");
    engine = new AnalyticsEngine(ctx, this, AnalyticsEngine.REPORTING_TYPE_PERIODIC, "heartbeat");
    engine.setReportingPeriodicityMillis(HEARTBEAT_PERIOD_MILLIS);
    engine.onResume();
  }

  /**
   * Built once per process, on the application context.
   */
  public static synchronized HeartbeatAnalytics getInstance(Context ctx) {
    if (instance == null) {
      instance = new HeartbeatAnalytics(ctx.getApplicationContext());
    }
    return instance;
  }

  public void suspend() {
    engine.suspendPeriodic();
  }

  public void resume() {
    engine.resumePeriodic();
  }

  @Override
  public void clear(JSONObject finalData) {
    Log.d(LOG_ID, "clear()");
  }

  @Override
  public void collect(Context ctx) {
    Log.d(LOG_ID, "collect()");
    // elapsedRealtime counts from boot and keeps running through deep sleep, unlike uptimeMillis.
    engine.add("uptime", SystemClock.elapsedRealtime());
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
