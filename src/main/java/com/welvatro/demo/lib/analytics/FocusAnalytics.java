package com.welvatro.demo.lib.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.welvatro.util.Log;

import org.json.JSONObject;

/**
 * Collection of information about whether the app/webview
 * were paused, resumed, destroyed, etc.
 */
public class FocusAnalytics implements IAnalytics {
  private final static String LOG_ID = FocusAnalytics.class.getSimpleName();

  // Analytics data we store.
  public static final String KEY_TARGET = "target"; // Web or App
  public static final String KEY_STATE = "state"; // Active, Paused, etc.

  // Supported targets.
  public static final String TARGET_WEBVIEW = "WebView";
  public static final String TARGET_APP = "App";

  // Supported states.
  public static final String STATE_ACTIVE = "active";
  public static final String STATE_STOPPED = "stopped";
  public static final String STATE_PAUSED = "paused";
  public static final String STATE_CREATED = "created";
  public static final String STATE_DESTROYED = "destroyed";

  private static FocusAnalytics instance;
  private String lastAppState = "";
  private String lastWebState = "";
  private final AnalyticsEngine engine;

  /**
   * Constructor sets up the VBI engine.
   */
  private FocusAnalytics(Context ctx) {
    Log.d(LOG_ID, "FocusAnalytics()");
    engine = new AnalyticsEngine(ctx, this, 3, "focus");
    engine.onResume();
  }

  /**
   * Get the instance of the focus analytics.
   */
  public static FocusAnalytics getInstance(Context ctx) {
    if (instance == null) {
      instance = new FocusAnalytics(ctx);
    }
    return instance;
  }

  /**
   * Saves and reports the app's state, e.g. "active", "stopped", etc.
   *
   * @param state The state to report.
   */
  public void setAppState(String state) {
    // Don't report what we've already reported.
    Log.d(LOG_ID, "setAppState(" + state + ")");
    if (!TextUtils.equals(state, lastAppState)) {
      lastAppState = state;
      // Send to engine.
      engine.add(KEY_TARGET, TARGET_APP);
      engine.add(KEY_STATE, state);
      engine.allDataCollected(0);
    }
  }

  /**
   * Saves and reports the WebView's state.
   *
   * @param state The state to report.
   */
  public void setWebViewState(String state) {
    Log.d(LOG_ID, "setWebViewState(" + state + ")");
    if (!TextUtils.equals(state, lastWebState)) {
      // De-duplicate
      lastWebState = state;
      engine.add(KEY_TARGET, TARGET_WEBVIEW);
      engine.add(KEY_STATE, state);
      engine.allDataCollected(0);
    }
  }

  // Stubs to satisfy the interface; they only log.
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
