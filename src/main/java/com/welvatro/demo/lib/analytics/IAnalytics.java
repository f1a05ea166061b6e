package com.welvatro.demo.lib.analytics;

import android.content.Context;

import org.json.JSONObject;

/**
 * One kind of analytics event, reported through its own AnalyticsEngine.
 */
public interface IAnalytics {
  /** Called when the engine clears its payload, which is passed in. */
  void clear(JSONObject finalData);

  /** Called on the engine's thread when a periodic report is due. */
  void collect(Context ctx);

  boolean isEnabled();

  boolean isVBIv3Enabled();
}
