package com.welvatro.demo.lib.analytics;

import android.content.Context;

import com.welvatro.util.Log;

import java.util.List;

import org.json.JSONObject;

/**
 * Analytics info for the experience. This is an event-driven
 * system, such as playing a video, opening a modal, etc.
 */
public class ExperienceAnalytics implements IAnalytics {
  private final static String LOG_ID = ExperienceAnalytics.class.getSimpleName();

  // Analytics data we store.
  private static final String KEY_ACTION = "action";
  private static final String KEY_EVENT = "event";
  private static final String KEY_SESSION_ID = "sid";

  private static ExperienceAnalytics instance;
  private final AnalyticsEngine engine;

  //  Holds the temporary sid binding the piece of data to the session.
  private long boundSid = 0;

  /**
   * Constructor sets up the VBI engine.
   */
  private ExperienceAnalytics(Context ctx) {
    Log.d(LOG_ID, "ExperienceAnalytics()");
    this.engine = new AnalyticsEngine(ctx, this, 3, "experience");
    engine.onResume();
  }

  /**
   * Get the instance of the experience analytics.
   */
  public static ExperienceAnalytics getInstance(Context ctx) {
    if (instance == null) {
      instance = new ExperienceAnalytics(ctx);
    }
    return instance;
  }

  /**
   * Binds the SID of the session to this piece of event data, so we can
   * track it.
   *
   * @param sid The sid from a session to bind to this event.
   */
  private void bindWithSession(long sid) {
    this.boundSid = sid;
    add(KEY_SESSION_ID, sid);
  }

  /**
   * Adds an action/event to the JSON that gets sent to the engine,
   * and binds it to a session, then sends it
   *
   * @param action The action, like play-video, open-modal, etc.
   * @param obj The obj.
   */
  private void sendEventToAnalytics(String action, JSONObject obj, Context ctx) {
    add(KEY_ACTION, action);
    add(KEY_EVENT, obj);
    bindWithSession(SessionAnalytics.getInstance(ctx).getSessionId());
    allDataCollected();
  }

  /**
   * Routes an experience event either to the engine or to the session
   * and info analytics, depending on the action.
   */
  public void setEventPayload(String action, JSONObject payload, Context ctx) {
    Log.d(LOG_ID, "setEventPayload(" + action + ", obj)");
    SessionAnalytics sa = SessionAnalytics.getInstance(ctx);
    switch (action) {
      case "open-modal":
      case "close-modal":
      case "launch-apk":
      case "launch-apk-train":
      case "play-video":
      case "play-cta":
      case "stop-video":
      case "explore":
      case "open-external-website":
      case "close-external-website":
      case "show-attract":
      case "play-voice-detect-takeover":
      case "play-face-detect-takeover":
      case "device-sanitized":
        sendEventToAnalytics(action, payload, ctx);
        break;

      case "session-start":
        sa.beginSession(true);
        break;
      case "timeout":
        // End this session!!
        sa.endSession();
        break;

      case "experience-content":
        sa.setExperience(
            payload.optInt("experienceId", 0),
            payload.optString("experienceName", ""),
            payload.optInt("experienceVersion", 0)
        );
        // Don't record the event - this is just a sub-event.
        break;

      case "setup-info":
        InfoAnalytics ai = InfoAnalytics.getInstance(ctx);
        String storeId = payload.optString("storeId", "");
        String deviceProfile = payload.optString("deviceProfile", "");
        ai.setInfo(ctx, deviceProfile, storeId);
        break;

      case "navigation":
        // Poke the session analytics. Regardless of whether or not it was handled,
        // tell it there's been activity.
        sa.detectedPageView();
        sendEventToAnalytics(action, payload, ctx);
        break;

      case "attract-player-interaction":
        // To be sent to SessionAnalytics' setSessionType.
        // We need to do this before the sendEvent is called!
        sa.setSessionType(payload.optString("interaction", ""));
        sendEventToAnalytics(action, payload, ctx);
        break;

      default:
        Log.e(LOG_ID, "setEventPayload(): Received unexpected EXP event: " + action);
        break;
    }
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
   * Some data must be sent as an object such as the action.
   * @param key Key for the map.
   * @param val The JSONObject for the key.
   */
  private void add(String key, JSONObject val) {
    engine.add(key, val);
  }

  /**
   * Tells the Engine that we're done adding data and should send it
   * to the server.
   */
  private void allDataCollected() {
    engine.allDataCollected(this.boundSid);
    // Unbind these data.
    this.boundSid = 0;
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
