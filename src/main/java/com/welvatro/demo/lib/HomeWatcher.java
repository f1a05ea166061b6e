/*
 * Tells a listener when the Home or Recent Apps key is pressed by watching the broadcast sent when
 * system dialogs are asked to close and reading its "reason" extra. The listener must be set
 * before startWatch, since setting it creates the receiver. startWatch and stopWatch then pair up
 * to register and unregister that receiver. Each recognized key press is also reported as a
 * "device-key" analytics event.
 */
package com.welvatro.demo.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.welvatro.demo.lib.analytics.ExtraAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeWatcher {
  private static final String LOG_ID = "HomeWatcher";

  private Context mContext;
  private IntentFilter mFilter;
  private OnHomePressedListener mListener;
  private InnerReceiver mReceiver;
  private boolean isActive = false;

  public HomeWatcher(Context context) {
    mContext = context;
    mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
  }

  // Pass in the callbacks.
  public void setOnHomePressedListener(OnHomePressedListener listener) {
    mListener = listener;
    // Without this call, mReceiver stays null and both startWatch and stopWatch do nothing.
    mReceiver = new InnerReceiver();
  }

  public void startWatch() {
    if (mReceiver != null) {
      // isActive keeps the receiver from being registered twice, or unregistered while not
      // registered, which would make unregisterReceiver throw.
      if (!isActive) {
        mContext.registerReceiver(mReceiver, mFilter);
        isActive = true;
      }
    }
  }

  public void stopWatch() {
    if (mReceiver != null) {
      if (isActive) {
        mContext.unregisterReceiver(mReceiver);
        isActive = false;
      }
    }
  }

  class InnerReceiver extends BroadcastReceiver {
    final String SYSTEM_DIALOG_REASON_KEY = "reason";
    final String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";
    final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
    final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
        String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
        if (reason != null) {
          Log.e(LOG_ID, "action: " + action + ", reason: " + reason);
          if (mListener != null) {
            JSONObject props = new JSONObject();
            try {
              // Only "homekey" and "recentapps" reach the listener and analytics; other reasons,
              // such as "globalactions", are only logged.
              if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                mListener.onHomePressed();
                // The listener is called before the event data is built, so a JSONException from
                // put skips only the analytics event.
                props.put("key", "home");
                ExtraAnalytics.getInstance(context).triggerEvent("device-key", props);
              } else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
                mListener.onRecentAppsPressed();
                props.put("key", "recent-apps");
                ExtraAnalytics.getInstance(context).triggerEvent("device-key", props);
              }
            } catch (JSONException e) {
              Log.e(LOG_ID, "JSONException: ", e);
            }
          }
        }
      }
    }
  }
}
