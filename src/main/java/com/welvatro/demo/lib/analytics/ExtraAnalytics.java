package com.welvatro.demo.lib.analytics;

import android.content.Context;

import com.welvatro.demo.lib.Config;
import com.welvatro.demo.lib.ApkConfig;
import com.welvatro.util.Log;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * When you need to add an extra event from your workflow
 * extension or module, this Analytics class can be used
 * to send the action and data to the engine.
 */
public class ExtraAnalytics implements IAnalytics {
  private final static String LOG_ID = ExtraAnalytics.class.getSimpleName();

  // Config key listing the excluded event triggers.
  private static final String EVENT_EXCLUSION = "extraEventExclusion";

  // Analytics data we store.
  private static final String KEY_EVENT_TRIGGER = "eventTrigger";
  private static final String KEY_EVENT = "event";

  private static ExtraAnalytics instance;
  private final AnalyticsEngine engine;

  // A set of which events are blocked.
  private final Set<String> disabledTriggers;

  /**
   * Constructor sets up the VBI engine.
   */
  private ExtraAnalytics(Context ctx) {
    Log.d(LOG_ID, "ExtraAnalytics()");
    engine = new AnalyticsEngine(ctx, this, 3, "extra");

    // Set up disabled triggers.
    disabledTriggers = new HashSet<>();
    JSONArray triggers = Config.getArray(EVENT_EXCLUSION);
    if (triggers == null) {
      // Fall back to the APK config.
      JSONObject config = ApkConfig.getConfig();
      if (config != null) {
        try {
          triggers = config.getJSONArray(EVENT_EXCLUSION);
        } catch (JSONException e) {
          Log.e(LOG_ID, "Exception parsing extraEventExclusion");
        }
      }
    }
    if (triggers != null && triggers.length() > 0) {
      for (int i = 0; i < triggers.length(); i++) {
        String trigger = triggers.optString(i);
        disabledTriggers.add(trigger);
        Log.d(LOG_ID, "Blocking extra event trigger " + trigger);
      }
    }

    engine.onResume();
  }

  /**
   * Get the instance of the extra analytics.
   */
  public static ExtraAnalytics getInstance(Context ctx) {
    if (instance == null) {
      instance = new ExtraAnalytics(ctx);
    }
    return instance;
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

  /**
   * Triggers an event to be sent outside of the standard stuff that
   * automatically generates events, unless its trigger is blocked.
   *
   * @param trigger The trigger -- what the user pressed, etc.
   * @param event An object representing the event data.
   */
  public void triggerEvent(String trigger, JSONObject event) {
    Log.d(LOG_ID, "triggerEvent(" + trigger + ", event)");
    if (this.disabledTriggers.contains(trigger)) {
      Log.d(LOG_ID, "triggerEvent(): Blocked " + trigger);
    } else {
      add(KEY_EVENT_TRIGGER, trigger);
      add(KEY_EVENT, event);
      engine.allDataCollected(0);
    }
  }

  @Override
  public boolean isEnabled() {
    return engine.isEnabled();
  }
  @Override
  public boolean isVBIv3Enabled() {
    return engine.isVBIv3Enabled();
  }

  /**
   * For non-array data, passes the data to the engine.
   */
  private void add(String key, String value) {
    engine.add(key, value);
  }

  /**
   * Some data must be sent as an object such as the action.
   * @param key Key for the map.
   * @param val The JSONObject for the key.
   */
  private void add(String key, JSONObject val) {
    engine.add(key, val);
  }
}
