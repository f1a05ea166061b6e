/*
 * Collects named events and debug records into a session, keeps that session in a per-instance
 * JSON file so it survives restarts, and uploads it when the session is closed. init must run
 * first: it loads any saved session from the file and registers a receiver so broadcasts can add
 * events, and until then the add methods only log an error. Calls go through the synchronized
 * Logger methods to the current Session, which holds events, debug entries, params and info.
 * snapshot writes ids, events and debugs to the file; close fills params with device metrics,
 * hands everything to Sessions for queued posts, deletes the file and starts a new Session.
 */
package com.welvatro.demo.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.welvatro.demo.lib.net.UploadDataTask;
import com.welvatro.util.Log;
import com.welvatro.util.SystemConfig;
import com.welvatro.util.TimeSync;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The shared instance inst has an empty name; any other instance name adds a suffix to its persist
 * file and is sent as the logType param on close.
 */
public class Logger {
    private static final String LOG_ID = "Logger";
    private static final String LOG_EVENT = "com.welvatro.demo.logger.LOG_EVENT";

    /**
     * Replaced as a whole by noteBatteryStats and null until then; while null, the JSON upload
     * carries no battery object.
     */
    public HashMap batteryStats;
    public static final Logger inst = new Logger("");

    private final String instanceName;
    private Context mContext;
    /**
     * Null until init. After that, close always swaps in a new Session, so it stays non-null.
     */
    private Session _session;

    private File mPersistFile;

    public Logger(final String instanceName) {
        super();
        this.batteryStats = null;
        this.instanceName = instanceName;
    }

    public void init(final Context context) {
        this.mContext = context.getApplicationContext();
        // Example: an empty name gives "_log_persist.json", and the name "foo" gives
        // "_log_persist_foo.json", both in the app's files directory.
        final StringBuilder fileName = new StringBuilder("_log_persist");
        if (!this.instanceName.isEmpty()) {
            fileName.append("_").append(this.instanceName);
        }
        fileName.append(".json");
        this.mPersistFile = new File(mContext.getFilesDir(), fileName.toString());
        this._session = new Session();
        // Reuses the saved id and entries only if the file holds at least one event or debug
        // entry; otherwise the fresh id from the constructor stays.
        this._session.restore(this.mPersistFile);
        // Lets other components log events by broadcasting LOG_EVENT with an "event" extra
        final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                try {
                    Log.i(LOG_ID, "logger: "+LOG_EVENT+": " + intent.toUri(0));
                    if (intent.getStringExtra("event") != null) {
                        Logger.this.addEvent(intent.getStringExtra("event"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // From Android 13 the receiver must declare its export state; RECEIVER_NOT_EXPORTED limits
        // it to broadcasts from this app. Each call to init registers one more receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(eventReceiver, new IntentFilter(LOG_EVENT), Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(eventReceiver, new IntentFilter(LOG_EVENT));
        }
    }

    public synchronized void addEvent(final String name) {
        Log.i(LOG_ID, "logger: addEvent(): " + name);
        if (_session != null) {
            _session.addEvent(name);
        } else {
              Log.e(LOG_ID, "Logger not yet initialized");
        }
    }

  public synchronized void addEvent(final String name, long timestampMs) {
      Log.i(LOG_ID, "logger: addEvent(" + name + ", " + timestampMs + ")");
      if (_session != null) {
          _session.addEvent(name, timestampMs);
      } else {
          Log.e(LOG_ID, "Logger not yet initialized");
      }
  }

  /**
   * Adds the event only to a session that already has at least one event, so it never starts a
   * session or triggers the start_ battery params.
   */
  public synchronized void addEventIfSessionActive(final String name) {
      if ((_session != null) && (_session._events.size() > 0)) {
          Log.i(LOG_ID, "logger: addEvent(): " + name);
          _session.addEvent(name);
      } else {
          Log.i(LOG_ID, "logger: No session to add event " + name + " to");
      }
  }

  /**
   * The vars map is kept as passed, not copied, so changes the caller makes before close appear in
   * the upload.
   */
  public synchronized void addEventWithVars(final String eventName, final Map<String, Object> eventVars) {
        Log.i(LOG_ID, "logger: addEventWithVars(" + eventName);
        if (_session != null) {
            _session.addEvent(new Event(eventName, eventVars));
        } else {
            Log.e(LOG_ID, "Logger not yet initialized");
        }
    }

    /**
     * Each call becomes one Debug entry that holds all the given fields and the current time.
     */
    public synchronized void addDebug(String... fields) {
        Log.i(LOG_ID, "logger: addDebug(): " + fields.length);
        if (_session != null) {
            _session.addDebug(fields);
        } else {
            Log.e(LOG_ID, "Logger not yet initialized");
        }
    }

    /**
     * Before init this is dropped without an error log. Info entries are posted with an "info_"
     * key prefix on close, and snapshot does not save them.
     */
    public synchronized void setExtraInfo(String key, Object value) {
        if (_session != null) {
            _session.setInfo(key, value);
        }
    }

    private synchronized void addParam(String key, String value, Session session) {
        if (session == null) {
            session = _session;
        }
        if (session != null) {
            session.setParam(key, value);
        }
    }

    /**
     * Copies every key of the bundle into a new map, dropping all earlier stats.
     */
    public synchronized void noteBatteryStats(final Bundle batteryInfo) {
        this.batteryStats = new HashMap();
        for (final String key : batteryInfo.keySet()) {
            this.batteryStats.put(key, batteryInfo.get(key));
        }
    }

    /**
     * Writes ids, events and debug entries to the persist file so that init can restore them after
     * a restart; params and info are not written.
     */
    public synchronized void snapshot() {
        Log.i(LOG_ID, "logger: freeze()");
        if (this._session != null) {
            this._session.snapshot(this.mPersistFile);
        } else {
            Log.e(LOG_ID, "Logger not yet initialized");
        }
    }

    public String getPairedSessionId() {
        return null;
    }

    public synchronized void setPairedSessionId(String sessionID) {
        Log.d(LOG_ID, "New session ID is " + sessionID);
        Session session = this._session;
        if (session != null) {
            session.setPairedSessionId(sessionID);
        } else {
            Log.e(LOG_ID, "Logger not yet initialized");
        }
    }

    public synchronized void close() {
        Log.i(LOG_ID, "logger: close()");
        if (_session != null) {
            // Stored last so that it goes out in both the JSON and the form upload.
            if (!TextUtils.isEmpty(instanceName)) {
                _session.setParam("logType", instanceName);
            }
            _session.close();
            // Removing the file keeps the next init from restoring entries that were already
            // handed off for upload.
            mPersistFile.delete();
            // A fresh session (new id and time) replaces the closed one. Before init there is
            // none, so events stay refused until init.
            _session = new Session();
        } else {
            Log.e(LOG_ID, "Logger not yet initialized");
        }
    }

    /**
     * Holds one session's data: events and debug entries are saved by snapshot, while params and
     * info only reach the close uploads.
     */
    class Session {
        private long _sessionId;
        private String _pairedSessionId;
        private ArrayList<Event> _events;
        private ArrayList<Debug> _debugs;
        private Map _params;
        private Map<String, Object> _info;
        private boolean _pairedSessionOverwritten;

        public Session() {
            super();
            // The id is the creation time in milliseconds, unless restore later replaces it.
            this._sessionId = System.currentTimeMillis();
            if(!_pairedSessionOverwritten) {
                // Session id followed by the last four characters of the device id
                _pairedSessionId = Long.toString(_sessionId) + (SystemConfig.deviceId.length() > 4 ? SystemConfig.deviceId.substring(SystemConfig.deviceId.length() - 4) : SystemConfig.deviceId);
            }
            this._events = new ArrayList();
            this._debugs = new ArrayList();
            this._params = new TreeMap();
            this._info = new TreeMap();
        }

        /**
         * Records the battery percentage and temperature at the first event as start_batteryPct
         * and start_batteryTemp, keeping no other keys that Metrics returns.
         */
        private void setInitialData() {
            Map m = new HashMap();
            Metrics.addBatteryAndChargeAndDockInfo(Logger.this.mContext, m);
            for (Object key : m.keySet()) {
                if ("batteryPct".equals(key) || "batteryTemp".equals(key)) {
                    _params.put("start_" + key, m.get(key));
                }
            }
        }

        public void setPairedSessionId(String sessionId) {
            _pairedSessionId = sessionId;
            _pairedSessionOverwritten = true;
        }

        /**
         * Any parse failure is only logged, so events read before the failure stay in the session.
         * A file without "events" or "debugs" arrays restores nothing.
         */
        void restore(File file) {
            try {
                JSONObject j = JSONLoader.loadFromFile(file);
                if (j != null) {
                    JSONArray events = j.getJSONArray("events");
                    JSONArray debugs = j.getJSONArray("debugs");
                    if (events.length() > 0 || debugs.length() > 0) {
                        this._sessionId = j.getLong("sessionId");
                        // Without a saved pairedSessionId, the one built in the constructor is
                        // kept.
                        if(j.has("pairedSessionId")) {
                            _pairedSessionId = j.getString("pairedSessionId");
                        }

                        for (int i = 0; i < events.length(); i++) {
                            this._events.add(new Event(events.getJSONObject(i)));
                        }
                        for (int i = 0; i < debugs.length(); i++) {
                            this._debugs.add(new Debug(debugs.getJSONObject(i)));
                        }
                        Log.i(LOG_ID, "session restored: " + j.toString());
                    }
                }
            } catch (Exception e) {
                  Log.e(LOG_ID, "Caught exception: ", e);
            }
        }

        /**
         * Produces {"sessionId":…, "pairedSessionId":…, "events":[…], "debugs":[…]}, the shape
         * that restore reads back.
         */
        void snapshot(File file) {
            try {
                JSONObject j = new JSONObject();
                j.put("sessionId", this._sessionId);
                j.put("pairedSessionId", _pairedSessionId);

                // Starting from an empty array makes accumulate append to it; otherwise a single
                // event would be stored as a bare object and restore's getJSONArray would fail.
                j.put("events", new JSONArray());
                for (Event event : this._events) {
                    j.accumulate("events", event.toJSONObject());
                }

                j.put("debugs", new JSONArray());
                for (Debug debug : this._debugs) {
                    j.accumulate("debugs", debug.toJSONObject());
                }
                Log.i(LOG_ID, "session persisted: " + j.toString());
                JSONLoader.writeToFile(file, j);
            } catch (Exception e) {
                  Log.e(LOG_ID, "Caught exception: ", e);
            }
        }

        /**
         * A session with no events counts as just started, so its first event also captures the
         * starting battery params.
         */
        void addEvent(Event event) {
            if (_events.isEmpty()) {
                setInitialData();
            }
            this._events.add(event);
        }

        void addEvent(final String name) {
            addEvent(new Event(name));
        }

        void addEvent(final String name, long time) {
            addEvent(new Event(name, time));
        }

        void setInfo(String key, Object value) {
            this._info.put(key, value);
        }

        void addDebug(String... fields) {
            this._debugs.add(new Debug(fields));
        }

        private void setParam(String key, Object value) {
            _params.put(key, value);
        }

        /**
         * Params are filled with the ids and all Metrics data first, because persistJSON and
         * persist both read the same map.
         */
        void close() {
            setParam("session", this._sessionId);
            setParam("pairedSessionId", _pairedSessionId);
            Metrics.addHardwareInfo(Logger.this.mContext, this._params);
            Metrics.addStoreInfo(Logger.this.mContext);
            Metrics.addBatteryAndChargeAndDockInfo(Logger.this.mContext, this._params);
            Metrics.addBuildInfo(Logger.this.mContext, this._params);
            Metrics.addSelfInfo(this._params);
            Metrics.addSettingsInfo(Logger.this.mContext, this._params);
            Metrics.addTimeInfo(Logger.this.mContext, this._params);
            Metrics.addTelephonyInfo(Logger.this.mContext, this._params);
            Metrics.addLocationIfAvailable(Logger.this.mContext, this._params);
            Metrics.addConnectivityInfo(Logger.this.mContext, this._params);
            Metrics.addLockInfo(Logger.this.mContext, this._params);
            // The JSON upload runs before the loop below, so it gets events as an array and not
            // the flattened eventN_ keys.
            Sessions.persistJSON(this._params, Logger.this.batteryStats, this._events);
            int numEvent = 0;
            // Example: two events put event0_time, event0_data, event1_time and event1_data into
            // params, plus eventN_vars for each event that has vars, for the form upload.
            for (Event event : this._events) {
                setParam("event" + numEvent + "_time", event.time + "");
                setParam("event" + numEvent + "_data", event.name);
                if (event.vars != null) {
                    setParam("event" + numEvent + "_vars", event.vars);
                }
                numEvent += 1;
            }
            Sessions.persist(this._params, this._info, Logger.this.mContext);
            Sessions.persistDebug(this._debugs);
        }
    }

    class Event {
        public String name;
        public long time;
        public Map<String, Object> vars;

        public String toString() {
            String s = "Event(" + this.name + ")";
            if (vars != null) {
                s += ": " + vars.toString();
            }
            return s;
        }

        /**
         * Takes the current wall-clock time as the event time.
         */
        public Event(String name) {
            this(name, System.currentTimeMillis());
        }

        public Event(String name, long time) {
            this.name = PackageContainer.performSubstitutions(name);
            this.time = time;
        }

        public Event(String name, Map<String, Object> vars) {
            this.name = PackageContainer.performSubstitutions(name);
            this.vars = vars;
            this.time = System.currentTimeMillis();
        }

        /**
         * Rebuilds an event from its snapshot form: name and time go back to their fields, and
         * every other key becomes a var.
         */
        public Event(JSONObject source) {
            this.name = source.optString("name");
            this.time = source.optLong("time");
            // vars is never null here, even when empty, so close also writes an eventN_vars param
            // for each restored event.
            this.vars = new HashMap<String, Object>(source.length());
            Iterator<String> elements = source.keys();
            while(elements.hasNext()) {
                String key = elements.next();
                try {
                    if(!key.equals("name") && !key.equals("time")) {
                        Object value = source.get(key);
                        this.vars.put(key, value);
                    }
                } catch(Exception e) {
                    Log.e(LOG_ID, "Error restoring key " + key + " into event vars: ", e);
                }
            }
        }

        /**
         * The event's name and time, with its vars merged in through Utils.mergeJSON, are what
         * snapshot and persistJSON store.
         */
        public JSONObject toJSONObject() throws Exception {
            final JSONObject j = new JSONObject();
            j.put("time", this.time);
            j.put("name", this.name);
            Utils.mergeJSON(vars, j);
            return j;
        }
    }

    /**
     * Either built from fields and a time, or wrapped around an object restored from the persist
     * file, which toJSONObject then returns as is.
     */
    class Debug {
        public JSONObject mJSON;
        public String[] fields;
        public long time;

        public Debug(String... fields) {
            this.fields = fields;
            this.time = System.currentTimeMillis();
        }

        public Debug(JSONObject j) {
            this.mJSON = j;
        }

        /**
         * Builds the object once and caches it in mJSON, for example {"time":…, "d":["a","b"]};
         * later calls return that same object.
         */
        public JSONObject toJSONObject() {
            if (this.mJSON == null) {
                try {
                    this.mJSON = new JSONObject();
                    this.mJSON.put("time", this.time);
                    this.mJSON.put("d", new JSONArray());
                    for (int i = 0; i < this.fields.length; i++) {
                        this.mJSON.accumulate("d", this.fields[i]);
                    }
                } catch (Exception e) {
                  Log.i(LOG_ID, e.toString());
                  Log.e(LOG_ID, "Caught exception: ", e);
                }
            }
            return this.mJSON;
        }
    }

    /**
     * Turns a closed session into queued posts: a JSON batch, a form-encoded log and a debug
     * array, each to its own configured URL.
     */
    public static class Sessions {
        /**
         * Example: {a=1, b=null} with prepend "info" gives "info_a=1&info_b=%28null%29", with each
         * prefix, key and value URL-encoded. Key order follows the map, which is sorted for the
         * TreeMaps used in Session.
         */
        static String mapToLogString(Map map, String prepend) {
            StringBuilder sb = new StringBuilder();
            int num = 0;
            for (Object oKey : map.keySet()) {
                StringBuilder params = new StringBuilder();
                try {
                    // A key that is not a String throws here and is skipped; num is not counted,
                    // so no stray "&" is added.
                    String key = (String) oKey;
                    Object data = map.get(key);
                    if (num > 0) {
                        params.append("&");
                    }
                    if (prepend != null) {
                        params.append(URLEncoder.encode(prepend)).append('_');
                    }
                    params.append(URLEncoder.encode(key)).append("=");
                    if (data == null) {
                        data = "(null)";
                    }
                    sb.append(params.append(URLEncoder.encode(data.toString())));
                    num++;
                } catch (Exception e) {
                    Log.e(LOG_ID, "Caught exception: ", e);
                }
            }
            return sb.toString();
        }

        static UploadDataTask persist(Map params, Map info, Context context) {
            UploadDataTask result = null;
            try {
                // A non-empty "log_url_override" in the "vars" shared preferences takes the place
                // of the configured logUrl.
                String logUrl = context.getSharedPreferences("vars", 0).getString("log_url_override", "");
                if (TextUtils.isEmpty(logUrl)) {
                    logUrl = Config.getString("logUrl");
                } else {
                    Log.i(LOG_ID, "Using log URL override: " + logUrl);
                }
                if (logUrl != null) {
                    String s = mapToLogString(params, null);
                    String info_s = mapToLogString(info, "info");
                    StringBuilder paramsSb = new StringBuilder(s);
                    // The info part is joined only when it is non-empty, so an empty info map adds
                    // no trailing "&".
                    if (!TextUtils.isEmpty(info_s)) {
                        paramsSb.append('&').append(info_s);
                    }
                    String formParams = paramsSb.toString();
                    Log.i(LOG_ID, "persist: map = " + params.toString());
                    Log.i(LOG_ID, "persist: s = " + formParams);
                    // The post body ends with &time= from TimeSync.currentTimeMillis(), not from
                    // the device clock.
                    result = UploadDataTask.queuePost(logUrl, new StringBuilder(formParams).append("&time=").append(TimeSync.currentTimeMillis()).toString());
                } else {
                    Log.w(LOG_ID, "NO logUrl, therefore logs may be discarded!");
                }
            } catch (Exception e) {
                Log.e(LOG_ID, "Caught exception: ", e);
            }
            return result;
        }

        static UploadDataTask persistJSON(Map params, Map batteryStats, ArrayList<Event> events) {
            UploadDataTask result = null;
            try {
                // Uses jlog_url, passing the jsonLogUrl setting as the second argument to
                // Config.getString.
                String logUrl = Config.getString("jlog_url", Config.getString("jsonLogUrl"));
                if (logUrl != null) {
                    JSONObject json;
                    JSONArray jsonEvents = new JSONArray();
                    // An event that cannot be converted is left out of the batch, and the rest are
                    // still sent.
                    for (Event e : events) {
                        try {
                            jsonEvents.put(e.toJSONObject());
                        } catch (Exception e2) {
                        }
                    }
                    json = new JSONObject(params);
                    json.put("events", jsonEvents);
                    if (batteryStats != null) {
                        json.put("battery", new JSONObject(batteryStats));
                    }
                    // The body is a JSON array holding one object: all params, an "events" array,
                    // and "battery" when stats were noted.
                    String jbatch = new JSONArray().put(json).toString();
                    try {
                        Log.i(LOG_ID, "persistJSON: " + jbatch);
                    } catch (Exception e3) {
                    }
                    result = UploadDataTask.queuePost(logUrl, jbatch);
                } else {
                    Log.w(LOG_ID, "NO jsonLogUrl, therefore jsonLogs may be discarded!");
                }
            } catch (Exception e4) {
                Log.e(LOG_ID, "Caught exception: ", e4);
            }
            return result;
        }

        /**
         * Returns null, and posts nothing, if no URL is configured or the session has no debug
         * entries.
         */
        static UploadDataTask persistDebug(ArrayList<Debug> debugs) {
            UploadDataTask result = null;
            try {
                String debugUrl = Config.getString("jdebug_url");
                if (debugUrl != null) {
                    JSONArray jary = new JSONArray();
                    for (Debug d : debugs) {
                        jary.put(d.toJSONObject());
                    }
                    if (jary.length() > 0) {
                        result = UploadDataTask.queuePost(debugUrl, jary.toString());
                    }
                } else {
                    Log.w(LOG_ID, "NO jdebug_url, therefore debug logs discarded!");
                }
            } catch (Exception e) {
                Log.e(LOG_ID, "Caught exception: ", e);
            }
            return result;
        }
    }
}
