/*
 * Gathers analytics values into one shared JSON payload, turns each finished collection into a
 * timestamped snapshot, stores it in an event store with a delivery time, and posts due events to
 * an HTTP endpoint. Values arrive through the add overloads, which may flag a change in a
 * monitored key. allDataCollected copies the payload, attaches the session id and hands the copy
 * to a background HandlerThread. That thread stamps the time fields and picks a delivery time from
 * the reporting type, or now if a monitored value changed. It then stores the event and arms
 * DELIVER_REPORT for the store's next due time. onResume must run before any message can flow, and
 * after onPause every scheduling call becomes a no-op.
 */
package com.welvatro.demo.lib.analytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.welvatro.demo.lib.Config;
import com.welvatro.demo.lib.analytics.db.Event;
import com.welvatro.demo.lib.analytics.db.EventStore;
import com.welvatro.demo.lib.ApkConfig;
import com.welvatro.util.Log;
import com.welvatro.util.SystemConfig;
import com.welvatro.util.TimeSync;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one reporting type. Several instances share the EventStore singleton, the
 * "analytics" preferences file and the static delivery lock.
 */
public class AnalyticsEngine {
    private static final String LOG_ID = "AnalyticsEngine";

    /**
     * Values for mAnalyticsReportingType, which choose how saveAndSchedule sets the delivery time
     * and whether collection repeats on its own.
     */
    static final int REPORTING_TYPE_PERIODIC = 1;
    static final int REPORTING_TYPE_DAILY = 2;
    static final int REPORTING_TYPE_EVENT = 3;
    /**
     * Message codes handled by the HandlerThread created in onResume.
     */
    private static final int DELIVER_REPORT = 4;
    private static final int COLLECT_DATA = 5;
    private static final int SAVE_AND_SCHEDULE = 6;

    /**
     * Prefix for the per-type preference key holding when the periodic gate in allDataCollected
     * last let a collection through.
     */
    private static final String LAST_COLLECTING_TIME = "LAST_COLLECTING_TIME";
    /**
     * Prefix for the per-type preference key holding the last time a snapshot was saved. The daily
     * path compares it with local midnight.
     */
    private static final String LAST_REPORTING_TIME = "LAST_REPORTING_TIME";

    /**
     * Engine state lives in this preferences file, while the URL and API key overrides are read
     * from the separate "vars" file.
     */
    public static final String ANALYTICS_PREFS = "analytics";
    private static final String PREFSKEY_API_KEY = "vbiv3_api_key";
    private static final String PREFSKEY_OVERRIDE_URL = "vbiv3_url_override";
    /**
     * Config keys are looked up first in the APK config and then in Config, whose value replaces
     * the APK default when present.
     */
    private static final String CONFIG_KEY_URL = "analyticsUrl";
    private static final String CONFIG_KEY_APK_KEY = "VBIv3ApiKey";
    private static final String CONFIG_KEY_ENABLED = "EventEnabled";

    /**
     * Payload field names. add skips change detection for time, type, gid and tzOffset, and
     * boundSid is removed again before storing.
     */
    protected static final String KEY_TYPE = "type";
    private static final String KEY_TIME = "time";
    private static final String KEY_GID = "gid";
    private static final String KEY_BOUND_SID = "boundSid";
    private static final String KEY_TZOFFSET = "tzOffset";

    /**
     * Fallback time format for devices below API 26. The literal 'Z' is only correct because the
     * formatter is set to GMT before use.
     */
    private final static String LOCAL_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String TIME_ZONE_FORMAT = "Z";

    /**
     * Static, so a single lock covers delivery for every instance. Reading due events, posting
     * them and removing them happen as one step.
     */
    private final static Object sync = new Object();

    /**
     * Supplies collect, run on COLLECT_DATA, and clear, which resets the payload.
     */
    private final IAnalytics container;
    private final EventStore eventStore;

    /**
     * Null until onResume succeeds and again after onPause. Every send checks for null, so
     * messages posted while paused are dropped.
     */
    private Handler mHandler;
    private HandlerThread mThread;

    private final Context mContext;
    private final int mAnalyticsReportingType;
    private final String mAnalyticsReportingTimeKey;
    /**
     * Mirror of the persisted per-type timestamp, loaded in the constructor and kept in step by
     * updateLastSavedTimestamp.
     */
    private long mLastSavedTimestamp;
    /**
     * Both intervals default to 0. With offset 0 the earliest delivery is local midnight, and with
     * periodicity 0 the periodic gate in allDataCollected is skipped.
     */
    private int mReportingOffsetMillis = 0;
    private int mReportingPeriodicityMillis = 0;

    private boolean mAnalyticsReportingEnabled = false;
    private boolean mReportingExplicitlyEnabled = false;
    private String mConfigApiKey = "";
    private URL mConfigReportingUrl;
    /**
     * Null until setChangeValueMonitor is called, and while null no key is checked for changes.
     */
    private Set<String> mDeliverWhenChangeDetected;
    /**
     * Set when a monitored value differs from its stored previous value. Cleared whenever a
     * snapshot timestamp is saved, so one change forces one immediate delivery.
     */
    private boolean mValueChanged = false;
    private boolean mPeriodicSuspended = false;

    /**
     * Also serves as the lock for every read and write of the payload, since add can be called
     * from any thread.
     */
    private final JSONObject payload = new JSONObject();
    private String mAnalyticsReportingTypeString = "";

    /**
     * Analytics service class used to send analytics data to the web server.
     */
    AnalyticsEngine(@NonNull Context context, @NonNull IAnalytics container, int analyticsReportingType, @NonNull String analyticsReportingTypeString) {
        Log.d(LOG_ID, "AnalyticsEngine()");

        mContext = context;
        this.container = container;
        eventStore = EventStore.getInstance(mContext);
        mAnalyticsReportingType = analyticsReportingType;
        SharedPreferences preferences = context.getSharedPreferences(ANALYTICS_PREFS, Context.MODE_PRIVATE);

        // For example, a type string of "daily" gives the key "LAST_REPORTING_TIME_daily", so each
        // reporting type keeps its own timestamp.
        mAnalyticsReportingTimeKey = LAST_REPORTING_TIME + "_" + analyticsReportingTypeString;
        mLastSavedTimestamp = preferences.getLong(mAnalyticsReportingTimeKey, 0);
        // Must run before the URL check, because a valid URL only enables reporting by copying the
        // per-type flag this sets.
        queryExplicitlyEnabled(analyticsReportingTypeString);

        // Look for VBIv3 config info
        String sUrl = ApkConfig.getConfig().optString(CONFIG_KEY_URL, "");
        if (Config.has(CONFIG_KEY_URL)) {
            sUrl = Config.getString(CONFIG_KEY_URL, "");
        }
        if (!TextUtils.isEmpty(sUrl)) {
            Log.d(LOG_ID, "AnalyticsEngine(): VBIv3 reporting enabled, using URL " + sUrl);
            // A URL alone is not enough. Reporting also needs the "<type>EventEnabled" flag to be
            // true.
            mAnalyticsReportingEnabled = mReportingExplicitlyEnabled;
            try {
                mConfigReportingUrl = new URL(sUrl);
                Log.d(LOG_ID, "AnalyticsEngine(): VBIv3 reporting enabled, using URL " + sUrl);
            } catch (MalformedURLException eUrl) {
                Log.e(LOG_ID, "AnalyticsEngine(): Bad url '" + sUrl + "'");
                // A malformed URL disables reporting and leaves mConfigReportingUrl null. A later
                // override URL can still enable delivery.
                mAnalyticsReportingEnabled = false;
            }
        } else {
            // checkReportingEnabled can still turn reporting on later if an override URL key
            // appears in "vars".
            mAnalyticsReportingEnabled = false;
            Log.d(LOG_ID, "AnalyticsEngine(): VBIv3 reporting disabled in config. May be overridden.");
        }

        if(mAnalyticsReportingEnabled){
            AnalyticsMonitor.getInstance().setVBIv3Enabled();
        }

        mConfigApiKey = ApkConfig.getConfig().optString(CONFIG_KEY_APK_KEY, "");
        if (Config.has(CONFIG_KEY_APK_KEY)) {
            mConfigApiKey = Config.getString(CONFIG_KEY_APK_KEY, "");
        }

        // Resets the payload before type and gid are added. These adds run through add, which
        // returns early when reporting is disabled at this point, so both fields would then be
        // missing.
        clear();
        mAnalyticsReportingTypeString = analyticsReportingTypeString;
        add(KEY_TYPE, analyticsReportingTypeString);
        add(KEY_GID, SystemConfig.deviceId);

        Log.d(LOG_ID, "URL = " + sUrl);
        Log.d(LOG_ID, "API key is supplied");
    }

    /**
     * Reads the override on every call, so an override added after construction takes effect
     * without rebuilding the engine. Only the key's presence counts here; its value is parsed
     * later by getReportingUrl.
     */
    private boolean checkReportingEnabled() {
        if (mAnalyticsReportingEnabled) {
            return true;
        } else {
            // Check for an override that might have popped up
            boolean bOverride = mContext.getSharedPreferences("vars", Context.MODE_PRIVATE).contains(PREFSKEY_OVERRIDE_URL);
            if (bOverride) {
                AnalyticsMonitor.getInstance().setVBIv3Enabled();
            }

            return bOverride;
        }
    }

    /**
     * A non-empty, well-formed override wins. An empty or malformed override falls back to the
     * config URL.
     */
    private URL getReportingUrl() {
        // Look for override URL in SharedPreferences
        SharedPreferences prefs = mContext.getSharedPreferences("vars", Context.MODE_PRIVATE);
        String overrideUrl = prefs.getString(PREFSKEY_OVERRIDE_URL, "");
        if (!overrideUrl.isEmpty()) {
            Log.d(LOG_ID, "getReportingUrl(): Found override URL " + overrideUrl);
            try {
                return new URL(overrideUrl);
            } catch (MalformedURLException eUrl) {
                Log.e(LOG_ID, "getReportingUrl(): Malformed override URL: " + overrideUrl, eUrl);
            }
        }

        // Fall back to the URL in config, which may be null
        return mConfigReportingUrl;
    }

    /**
     * Builds the key by appending "EventEnabled" to the type string, for example
     * "dailyEventEnabled". It uses the APK value unless Config has the key.
     */
    void queryExplicitlyEnabled(String analyticsReportingTypeString) {
        // Is this event explicitly enabled?
        mReportingExplicitlyEnabled = false;
        String key = analyticsReportingTypeString + CONFIG_KEY_ENABLED;
        mReportingExplicitlyEnabled = ApkConfig.getConfig().optBoolean(key, false);                 // Base APK
        if (Config.has(key)) {
            mReportingExplicitlyEnabled = Config.getBoolean(key, false);                            // Config override
        }

        Log.d(LOG_ID, "queryExplicitlyEnabled() for " + key + ": " + mReportingExplicitlyEnabled);
    }

    /**
     * Use before resume to set the keys we're to change detect
     *
     * @param valueChangeDetector `Set<String>` which is a set of keys for which we'll do
     *                            change detection.
     */
    void setChangeValueMonitor(Set<String> valueChangeDetector) {
        mDeliverWhenChangeDetected = valueChangeDetector;
    }

    /**
     * Set the offset from midnight for reporting. This is used for
     * delivering the report for daily reporting or during periodic
     * reporting it is the offset for time that we may put the periodic
     * reporting in the store...earliest time it will be sent.
     *
     * @param offsetMillis the offset from midnight to report at.
     */
    void setReportingOffsetMillis(int offsetMillis) {
        mReportingOffsetMillis = offsetMillis;
    }

    /**
     * Set the desired interval between periodic report deliveries.
     *
     * @param periodicityMillis new desired interval between periodic sends of the report.
     */
    void setReportingPeriodicityMillis(int periodicityMillis) {
        mReportingPeriodicityMillis = periodicityMillis;
    }
    
    /**
     * The handler subclass is anonymous, hence the lint suppression. Its messages run one at a
     * time on the thread, so deliverReport, collection and saving never overlap within this
     * instance.
     */
    @SuppressLint("HandlerLeak")
    void onResume() {
        Log.d(LOG_ID, "onResume()");

        // Returning here leaves mHandler null, so allDataCollected and every scheduling call do
        // nothing until a later onResume succeeds.
        if (!checkReportingEnabled()) {
            Log.d(LOG_ID, "onResume(): Analytics reporting disabled");
            return;
        }

        mThread = new HandlerThread("Analytics HandlerThread");
        mThread.start();

        mHandler = new Handler(mThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Log.d(LOG_ID, "handleMessage: " + msg.toString());
                switch (msg.what) {
                    case DELIVER_REPORT:
                        Log.d(LOG_ID, "DELIVER_REPORT");
                        // Dropping other pending DELIVER_REPORT messages means one run serves
                        // every request queued so far.
                        mHandler.removeMessages(DELIVER_REPORT);
                        deliverReport();
                        break;
                    case COLLECT_DATA:
                        Log.d(LOG_ID, "COLLECT_DATA");
                        mHandler.removeMessages(COLLECT_DATA);
                        container.collect(mContext);
                        break;
                    case SAVE_AND_SCHEDULE:
                        Log.d(LOG_ID, "SAVE_AND_SCHEDULE");
                        // Each queued snapshot carries its own data, so none is dropped.
                        JSONObject data = (JSONObject) msg.obj;
                        saveAndSchedule(data);
                        break;
                }
            }
        };

        // Only periodic reporting starts collecting at once. The other types wait for outside
        // calls to allDataCollected.
        if (mAnalyticsReportingType == REPORTING_TYPE_PERIODIC) {
            mHandler.sendEmptyMessage(COLLECT_DATA);
        }

        // Delivers right away any events that fell due while no handler was running.
        mHandler.sendEmptyMessage(DELIVER_REPORT);
    }

    /**
     * Quitting the looper stops it processing the messages still queued, so snapshots posted but
     * not yet saved are lost. Events already in the store stay there for the next onResume.
     */
    void onPause() {
        Log.d(LOG_ID, "onPause()");

        if (mThread != null) {
            mThread.quit();
            mThread = null;
        }
        mHandler = null;
    }

    /**
     * Only saveAndSchedulePeriodic reads this flag. It keeps re-arming collection and updating the
     * timestamp, but it stops storing snapshots.
     */
    public void suspendPeriodic() {
        Log.d(LOG_ID, "suspendPeriodic()");
        mPeriodicSuspended = true;
    }

    public void resumePeriodic() {
        Log.d(LOG_ID, "resumePeriodic()");
        mPeriodicSuspended = false;
    }

    /**
     * A result of 0 or less from the store means nothing is scheduled and no timer is armed. For
     * example, if the next event is due 5000 ms after now, the delay is 5000; if it is already
     * past, the delay becomes 0.
     */
    private void scheduleNextDelivery() {
        long millis = Calendar.getInstance().getTimeInMillis();
        long nextDeliveryTime = eventStore.nextScheduledDeliveryTime();
        if (nextDeliveryTime > 0) {
            // This could be negative. It would be for periodic during
            // a time of no communication. But we don't care as we
            // will still deliver any ready periodic during a connected
            // period.
            long delay = Math.max(nextDeliveryTime - millis, 0);
            Log.d(LOG_ID, "scheduleNextDelivery(): Next delivery in " + delay + " millis");
            if (mHandler != null) {
                // Replacing any pending delivery keeps only one timer, set for the earliest due
                // time.
                mHandler.removeMessages(DELIVER_REPORT);
                mHandler.sendEmptyMessageDelayed(DELIVER_REPORT, delay);
            }
        }
    }

    /**
     * Drop all queued-up events that reference the given SID.
     *
     * @param sid serial ID of the session the events are bound to
     */
    void releaseSessionEvents(long sid) {
        Log.d(LOG_ID, "releaseSessionEvents(" + sid + ")");
        eventStore.clearBoundEvents(sid);
    }

    /**
     * A non-empty "vars" override replaces the API key from config. An empty result means
     * deliverReport sends no key header.
     */
    private String getApiKey() {
        // Look for override API key in SharedPreferences
        SharedPreferences prefs = mContext.getSharedPreferences("vars", Context.MODE_PRIVATE);
        String apiKey = prefs.getString(PREFSKEY_API_KEY, "");
        if (apiKey.isEmpty()) {
            Log.d(LOG_ID, "Using config API key");
            apiKey = mConfigApiKey;
        } else {
            Log.d(LOG_ID, "Using override API key");
        }

        return apiKey;
    }

    /**
     * Runs only on the handler thread. It posts every event the store reports as due in one POST
     * and removes them only after an HTTP 200. Failures re-arm a retry in 60 seconds and skip
     * scheduleNextDelivery.
     */
    private void deliverReport() {
        Log.d(LOG_ID, "deliverReport()");

        URL urlToUse = getReportingUrl();
        String apiKey = getApiKey();
        if (urlToUse == null) {
            // The events stay stored until a reporting URL is known.
            Log.e(LOG_ID, "deliverReport(): No reporting URL");
            return;
        }

        // Each return inside this block also skips the scheduleNextDelivery call at the end.
        synchronized (sync) {
            List<Event> events = eventStore.eventsToDeliverNow();
            List<Long> seqIds = new ArrayList<>();

            if (events.size() == 0) {
                Log.d(LOG_ID, "deliverReport(): No data to send");
                return;
            }

            HttpURLConnection connection;
            String sPayload;
            String payloadLine;

            try {
                String sProtocol = urlToUse.getProtocol();
                if (TextUtils.equals(sProtocol, "https")) {
                    HttpsURLConnection conHttps = (HttpsURLConnection) urlToUse.openConnection();
                    connection = conHttps;
                } else {
                    // Plain HTTP connection
                    connection = (HttpURLConnection) urlToUse.openConnection();
                    Log.w(LOG_ID, "deliverReport(): URL is insecure");
                }

                // The access-key header is sent only when an API key is known.
                if (!TextUtils.isEmpty(apiKey)) {
                    connection.setRequestProperty("X-Api-Access-Key", apiKey);
                }
                connection.setRequestMethod("POST");
                // The connect timeout comes from Config "logConnectTimeout", with a default of
                // 60000 ms.
                connection.setConnectTimeout(Config.getInt("logConnectTimeout", 60000));
                connection.setDoOutput(true);

                connection.connect();
                DataOutputStream os = new DataOutputStream(connection.getOutputStream());

                // The body is newline-delimited JSON, one event per line.
                for (Event item : events) {
                    // Insert sequence ID into the JSON object
                    payloadLine = item.payload + "\n";
                    // Expects each stored payload to start with '{'. That character is replaced by
                    // a seqid prefix, so {"type":"x"} with seqId 7 is sent as
                    // {"seqid":7,"type":"x"} followed by a newline.
                    sPayload = "{\"seqid\":" + item.seqId + "," + payloadLine.substring(1);
                    Log.d(LOG_ID, "deliverReport(): sPayload = " + sPayload);

                    os.writeBytes(sPayload);
                    seqIds.add(item.seqId);

                    Log.d(LOG_ID, "POST: " + sPayload);
                }
                os.close();

                int httpResult = connection.getResponseCode();
                Log.d(LOG_ID, "Response code = " + httpResult);
                // Only exactly 200 counts as success. Any other status, including other 2xx codes,
                // keeps the events stored for the retry.
                if (httpResult == HttpURLConnection.HTTP_OK) {
                    // When more than 100 events were sent, the store's time-based remove is called
                    // with the current time instead of passing the id list.
                    if (seqIds.size() > 100) {
                        Calendar calendar = Calendar.getInstance();
                        eventStore.remove(calendar.getTimeInMillis());
                    } else {
                        eventStore.remove(seqIds);
                    }
                } else {
                    // Retry in one minute. The events stay in the store, so the retry sends them
                    // again along with any that became due meanwhile.
                    if (mHandler != null) {
                        mHandler.removeMessages(DELIVER_REPORT);
                        mHandler.sendEmptyMessageDelayed(DELIVER_REPORT, 60000);
                    }

                    // We're done here either way
                    return;
                }
            } catch (IOException e) {
                Log.e(LOG_ID, "deliverReport(): Exception opening URL con: ", e);
                if (mHandler != null) {
                    mHandler.removeMessages(DELIVER_REPORT);
                    mHandler.sendEmptyMessageDelayed(DELIVER_REPORT, 60000);
                }

                // We're done here either way
                return;
            }
        }

        // The sent data has been removed from the store; schedule the next delivery
        scheduleNextDelivery();
    }

    /**
     * Persists the time with an asynchronous apply under the per-type key. It also ends any
     * pending forced delivery by clearing the change flag.
     */
    private void updateLastSavedTimestamp(long millis) {
        SharedPreferences prefs = mContext.getSharedPreferences(ANALYTICS_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        mLastSavedTimestamp = millis;
        edit.putLong(mAnalyticsReportingTimeKey, mLastSavedTimestamp);
        edit.apply();

        mValueChanged = false;
    }

    /**
     * Used when a monitored value changed: the event is stored with a delivery time of now,
     * whatever the reporting type.
     */
    private void saveAndDeliverNow(long millis, JSONObject jsonData) {
        Log.d(LOG_ID, "saveAndDeliverNow()");
        updateLastSavedTimestamp(millis);

        // Get boundSid out of JSON object. We need to pass it separately
        long boundSid = jsonData.optLong(KEY_BOUND_SID, 0);
        jsonData.remove(KEY_BOUND_SID);
        eventStore.scheduleEventAt(mAnalyticsReportingTypeString, jsonData, millis, boundSid);
    }

    /**
     * Saves at most one snapshot per local day. For example, if the last save was yesterday at
     * 23:00, today's midnight is later, so the first snapshot today is stored; every later one
     * today fails the check because the saved time is now after midnight.
     */
    private void saveAndScheduleDaily(long nowMillis, long startOfDayMillis, JSONObject jsonData) {
        Log.d(LOG_ID, "saveAndScheduleDaily()");

        if (startOfDayMillis > mLastSavedTimestamp) {
            updateLastSavedTimestamp(nowMillis);

            // Get boundSid out of JSON object. We need to pass it separately
            long boundSid = jsonData.optLong(KEY_BOUND_SID, 0);
            jsonData.remove(KEY_BOUND_SID);
            // The delivery time of midnight plus the offset may already be past. The event is then
            // due at once and goes out with the next delivery run.
            eventStore.scheduleEventAt(mAnalyticsReportingTypeString, jsonData, startOfDayMillis + mReportingOffsetMillis, boundSid);
            if (mHandler != null) {
                if (mHandler.hasMessages(COLLECT_DATA)) {
                    mHandler.removeMessages(COLLECT_DATA);
                }
            }

            // For example, with an offset of 3 hours and a current time of 01:00, the next
            // collection is tomorrow at 03:00, a delay of 26 hours.
            long oneDayFromTodayMillis = (startOfDayMillis + mReportingOffsetMillis) + TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
            long nextCollectionMillis = oneDayFromTodayMillis - nowMillis;
            if (mHandler != null) {
                mHandler.sendEmptyMessageDelayed(COLLECT_DATA, nextCollectionMillis);
            }

            Log.d(LOG_ID, "saveAndScheduleDaily(): startOfDay = " + startOfDayMillis);
            Log.d(LOG_ID, "saveAndScheduleDaily(): now = " + nowMillis);
            Log.d(LOG_ID, "saveAndScheduleDaily(): reportAt = " + (startOfDayMillis + mReportingOffsetMillis));
            Log.d(LOG_ID, "saveAndScheduleDaily(): tomorrow = " + oneDayFromTodayMillis);
            Log.d(LOG_ID, "saveAndScheduleDaily(): delta = " + nextCollectionMillis);
        } else {
            // Save not needed each log save, only first time something is saved for the day.
            // Don't schedule the COLLECT_DATA yet. There's nothing new to collect.
            Log.d(LOG_ID, "saveAndScheduleDaily(): Already reported daily");
        }
    }

    /**
     * Example with a 2-hour offset: a snapshot at 01:00 is held until 02:00, while one at 05:00 is
     * due at 05:00.
     */
    private void saveAndSchedulePeriodic(long nowMillis, long startOfDayMillis, JSONObject jsonData) {
        Log.d(LOG_ID, "saveAndSchedulePeriodic()");

        // The logic for this style reporting:
        // * Calculate earliest delivery time as start of day (midnight) + offset.
        // * Deliver at whichever is later: the earliest delivery time or now.
        long earliestAllowedDelivery = startOfDayMillis + mReportingOffsetMillis;
        long deliveryTimeToUse = Math.max(earliestAllowedDelivery, nowMillis);

        // The timestamp is updated even while suspended, which also clears a pending change flag.
        updateLastSavedTimestamp(nowMillis);
        if (mPeriodicSuspended) {
            Log.d(LOG_ID, "saveAndSchedulePeriodic(): Currently suspended - won't send");
        } else {
            // Get boundSid out of JSON object. We need to pass it separately
            long boundSid = jsonData.optLong(KEY_BOUND_SID, 0);
            jsonData.remove(KEY_BOUND_SID);
            eventStore.scheduleEventAt(mAnalyticsReportingTypeString, jsonData, deliveryTimeToUse, boundSid);
        }

        // Collection is re-armed one periodicity after now, even while suspended, so data keeps
        // being gathered and only storing stops.
        if (mHandler != null) {
            if (mHandler.hasMessages(COLLECT_DATA)) {
                mHandler.removeMessages(COLLECT_DATA);
            }
            mHandler.sendEmptyMessageDelayed(COLLECT_DATA, mReportingPeriodicityMillis);
        }

        Log.d(LOG_ID, "saveAndSchedulePeriodic(): now = " + nowMillis);
        Log.d(LOG_ID, "saveAndSchedulePeriodic(): Next collection = " + (nowMillis + mReportingPeriodicityMillis));
        Log.d(LOG_ID, "saveAndSchedulePeriodic(): earliestDelivery = " + earliestAllowedDelivery + ", deliveryTime = " + deliveryTimeToUse);
    }

    /**
     * Uses the same delivery-time rule as periodic but does not re-arm collection, since events
     * arrive through outside calls to allDataCollected.
     */
    private void saveAndScheduleEvent(long nowMillis, long startOfDayMillis, JSONObject jsonData) {
        Log.d(LOG_ID, "saveAndScheduleEvent()");

        long deliveryTimeToUse = Math.max((startOfDayMillis + mReportingOffsetMillis), nowMillis);

        updateLastSavedTimestamp(nowMillis);

        // Get boundSid out of JSON object. We need to pass it separately
        long boundSid = jsonData.optLong(KEY_BOUND_SID, 0);
        jsonData.remove(KEY_BOUND_SID);
        eventStore.scheduleEventAt(mAnalyticsReportingTypeString, jsonData, deliveryTimeToUse, boundSid);
    }

    /**
     * Runs on the handler thread for each SAVE_AND_SCHEDULE message. The snapshot is stamped
     * first, then routed either to immediate delivery or to the rule for the reporting type.
     */
    private void saveAndSchedule(JSONObject jsonData) {
        Log.d(LOG_ID, "saveAndSchedule()");

        Calendar calendar = Calendar.getInstance();
        // Time comes from TimeSync instead of the Calendar's own clock.
        long millis = TimeSync.currentTimeMillis();
        calendar.setTimeInMillis(millis);
        long nowMillis = calendar.getTimeInMillis();

        // Insert timestamps into jsonData
        DateFormat tzFormat = new SimpleDateFormat(TIME_ZONE_FORMAT, Locale.US);
        try {
            // The "Z" pattern writes the local zone offset as sign plus four digits, such as
            // +0100.
            jsonData.put(KEY_TZOFFSET, tzFormat.format(nowMillis));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Instant.toString gives ISO-8601 UTC, and it drops the fraction when the
                // milliseconds are zero. The fallback below always writes three fraction digits.
                jsonData.put(KEY_TIME, Instant.ofEpochMilli(millis).toString());
            } else {
                // ISO 8601 in UTC; the trailing 'Z' designates UTC time.
                Date nowDate = new Date(nowMillis);
                @SuppressLint("SimpleDateFormat")
                DateFormat isoDateFormat = new SimpleDateFormat(LOCAL_TIME_FORMAT, Locale.US);
                isoDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                String dateString = isoDateFormat.format(nowDate);
                jsonData.put(KEY_TIME, dateString);
            }
        } catch (JSONException e) {
            Log.e(LOG_ID, "saveAndSchedule(): JSONException ", e);
        }

        // A detected change in a monitored value takes priority over the type-specific schedule.
        if (mValueChanged) {
            saveAndDeliverNow(nowMillis, jsonData);
            Log.d(LOG_ID, "saveAndSchedule(): Sending report now");
        } else {
            // The Calendar still holds now in the default time zone, so zeroing these fields gives
            // local midnight of the current day.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long startOfDay = calendar.getTimeInMillis();

            switch (mAnalyticsReportingType) {
                case REPORTING_TYPE_PERIODIC:
                    saveAndSchedulePeriodic(nowMillis, startOfDay, jsonData);
                    break;
                case REPORTING_TYPE_DAILY:
                    saveAndScheduleDaily(nowMillis, startOfDay, jsonData);
                    break;
                case REPORTING_TYPE_EVENT:
                    saveAndScheduleEvent(nowMillis, startOfDay, jsonData);
                    break;
                default:
                    Log.e(LOG_ID, "No such type " + mAnalyticsReportingType);
                    break;
            }
        }
        // Runs after every save, so a newly stored event that is due earlier than the pending
        // timer is picked up.
        scheduleNextDelivery();
    }

    /**
     * Can be called from any thread. It builds a snapshot from the current payload and passes it
     * to the handler thread. Nothing is sent here.
     */
    void allDataCollected(long sid) {
        Log.d(LOG_ID, "allDataCollected(" + sid + ")");

        if (!checkReportingEnabled()) {
            Log.d(LOG_ID, "allDataCollected(): Analytics reporting disabled");
            return;
        }

        SharedPreferences preferences = mContext.getSharedPreferences(ANALYTICS_PREFS, Context.MODE_PRIVATE);
        long nowMillis = TimeSync.currentTimeMillis();

        // Periodic gate: if the periodicity is 60 minutes and the last collection was 45 minutes
        // ago, collection is retried in 15 minutes and no snapshot is made now. A stored time of 0
        // means the first collection, which always proceeds.
        if ((mAnalyticsReportingType == REPORTING_TYPE_PERIODIC) && (mReportingPeriodicityMillis > 0)) {
            // Only do periodic if periodicity time has elapsed
            String key = LAST_COLLECTING_TIME + "_" + mAnalyticsReportingTypeString;
            long lastSaveTime = preferences.getLong(key, 0);

            if (lastSaveTime > 0) {
                long timeDelta = (nowMillis - lastSaveTime);
                if (timeDelta < mReportingPeriodicityMillis) {
                    long waitTimeMillis = mReportingPeriodicityMillis - timeDelta;
                    if (mHandler != null) {
                        mHandler.sendEmptyMessageDelayed(COLLECT_DATA, waitTimeMillis);
                    }
                    return;
                }
            }

            // The collection time is recorded before the snapshot is posted, so it is counted even
            // if no handler exists to save it.
            SharedPreferences.Editor edit = preferences.edit();
            edit.putLong(key, nowMillis);
            edit.apply();
        }

        JSONObject jsonData = new JSONObject();
        try {
            // A shallow copy taken under the payload lock, so later adds do not change this
            // snapshot's top-level fields. Nested JSONObject and JSONArray values are the same
            // objects as in the payload.
            synchronized (payload) {
                for (Iterator<String> it = payload.keys(); it.hasNext(); ) {
                    String value = it.next();
                    jsonData.put(value, payload.get(value));
                }
            }

            // boundSid is taken out again before storing and passed separately
            jsonData.put(KEY_BOUND_SID, sid);
        } catch (JSONException e) {
            Log.e(LOG_ID, "allDataCollected(): JSONException ", e);
        }

        // With no handler, meaning paused or disabled at resume, the snapshot is dropped.
        if (mHandler != null) {
            Message message = mHandler.obtainMessage(SAVE_AND_SCHEDULE, jsonData);
            mHandler.sendMessage(message);
        }
    }

    /**
     * Removes the time field, then lets the container reset the payload, holding the payload lock
     * throughout.
     */
    private void clear() {
        Log.d(LOG_ID, "clear()");
        synchronized (payload) {
            payload.remove(KEY_TIME);
            container.clear(payload);
        }
    }

    /**
     * Compares the value with the one stored under "previous_<key>" in the analytics preferences,
     * which all instances share per key. The first value seen only records a baseline. For
     * example, a stored "1.2" followed by a new "1.3" sets the flag and stores "1.3". Only Long
     * and String values are compared.
     */
    private void checkForChangedValue(String key, Object jsonValue){
        // If we're monitoring the keys check this one
        if((null != mDeliverWhenChangeDetected) && mDeliverWhenChangeDetected.contains(key)){
            Log.d(LOG_ID, "checkForChangedValue(" + key + ")");
            SharedPreferences prefs = mContext.getSharedPreferences(ANALYTICS_PREFS, Context.MODE_PRIVATE);
            String sKey = "previous_" + key;
            if(jsonValue instanceof Long){
                long newValue = (Long) jsonValue;
                if(prefs.contains(sKey)){
                    long previousValue = prefs.getLong(sKey, 0);
                    if(newValue != previousValue){
                        Log.d(LOG_ID, "Change detected in " + key + ": old=" + previousValue + ", new=" + newValue + " - delivering at next opportunity");
                        mValueChanged = true;
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putLong(sKey, newValue);
                        edit.apply();
                    }
                }else{
                    // First time we've seen this monitored key
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putLong(sKey, newValue);
                    edit.apply();
                }
            }else if(jsonValue instanceof String){
                String newValue = (String) jsonValue;
                if(prefs.contains(sKey)){
                    String previousValue = prefs.getString(sKey, "");
                    if(!TextUtils.equals(previousValue, newValue)){
                        Log.d(LOG_ID, "Change detected in " + key + ": old=" + previousValue + ", new=" + newValue + " - delivering at next opportunity");
                        mValueChanged = true;
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putString(sKey, newValue);
                        edit.apply();
                    }
                }else{
                    // First time we've seen this monitored key
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString(sKey, newValue);
                    edit.apply();
                }

            }else{
                Log.e(LOG_ID, "checkForChangedValue(): Don't know how to process key " + key + ". Unexpected type");
            }
        }
    }

    /**
     * Reserved keys are written without change detection, so type, gid, time and tzOffset never
     * force a delivery.
     */
    public void add(@NonNull String key, @NonNull String value) {
        final String LOG_TAG = "add(\"" + key + "\", \"" + value + "\")";
        final String LOG_MSG = "add(): ";
        Log.d(LOG_ID, LOG_TAG);

        if (!checkReportingEnabled()) {
            Log.d(LOG_ID, LOG_MSG + "Analytics reporting disabled");
            return;
        }

        synchronized (payload) {
            try {
                // The put is the same in both branches; only the default branch runs change
                // detection.
                switch (key) {
                    case KEY_TIME:
                    case KEY_TYPE:
                    case KEY_GID:
                    case KEY_TZOFFSET:
                        payload.put(key, value);
                        break;
                    default:
                        payload.put(key, value);
                        checkForChangedValue(key, value);
                        break;
                }
            } catch (JSONException e) {
                Log.e(LOG_ID, LOG_MSG + "JSONException ", e);
            }
        }
    }

    /**
     * The long is boxed to Long when passed on, which is the form checkForChangedValue compares
     * numerically.
     */
    public void add(@NonNull String key, long value) {
        final String LOG_TAG = "add(\"" + key + "\", " + value + ")";
        final String LOG_MSG = "add(): ";
        Log.d(LOG_ID, LOG_TAG);

        if (!checkReportingEnabled()) {
            Log.d(LOG_ID, LOG_MSG + "Analytics reporting disabled");
            return;
        }

        synchronized (payload) {
            try {
                switch (key) {
                    case KEY_TIME:
                    case KEY_TYPE:
                    case KEY_GID:
                    case KEY_TZOFFSET:
                        payload.put(key, value);
                        break;
                    default:
                        payload.put(key, value);
                        checkForChangedValue(key, value);
                        break;
                }
            } catch (JSONException e) {
                Log.e(LOG_ID, LOG_MSG + "JSONException ", e);
            }
        }
    }

    /**
     * Boolean values are never checked for changes, even for monitored keys.
     */
    public void add(@NonNull String key, boolean value) {
        final String LOG_TAG = "add(\"" + key + "\", " + value + ")";
        final String LOG_MSG = "add(): ";
        Log.d(LOG_ID, LOG_TAG);

        if (!checkReportingEnabled()) {
            Log.d(LOG_ID, LOG_MSG + "Analytics reporting disabled");
            return;
        }

        synchronized (payload) {
            try {
                payload.put(key, value);
            } catch (JSONException e) {
                Log.e(LOG_ID, LOG_MSG + "JSONException ", e);
            }
        }
    }

    /**
     * org.json's put rejects NaN and infinite doubles with a JSONException, which is only logged,
     * so such a value is not stored.
     */
    public void add(@NonNull String key, double value) {
        final String LOG_TAG = "add(\"" + key + "\", " + value + ")";
        final String LOG_MSG = "add(): ";
        Log.d(LOG_ID, LOG_TAG);

        if (!checkReportingEnabled()) {
            Log.d(LOG_ID, LOG_MSG + "Analytics reporting disabled");
            return;
        }

        synchronized (payload) {
            try {
                payload.put(key, value);
            } catch (JSONException e) {
                Log.e(LOG_ID, LOG_MSG + "JSONException ", e);
            }
        }
    }

    /**
     * The list is wrapped in a JSONArray. Arrays are never checked for changes.
     */
    public void add(@NonNull String key, @NonNull List<Object> newArray) {
        final String LOG_TAG = "add(\"" + key + "\", " + newArray.toString() + ")";
        final String LOG_MSG = "add(): ";
        Log.d(LOG_ID, LOG_TAG);

        if (!checkReportingEnabled()) {
            Log.d(LOG_ID, LOG_MSG + "Analytics reporting disabled");
            return;
        }

        synchronized (payload) {
            try {
                JSONArray jsonArray = new JSONArray(newArray);
                payload.put(key, jsonArray);
            } catch (JSONException e) {
                Log.e(LOG_ID, LOG_MSG + "JSONException ", e);
            }
        }
    }

    /**
     * The object is stored as given. allDataCollected's shallow copy shares it with every snapshot
     * taken until it is replaced.
     */
    public void add(@NonNull String key, @NonNull JSONObject newObject) {
        final String LOG_TAG = "add(\"" + key + "\", " + newObject.toString() + ")";
        final String LOG_MSG = "add(): ";
        Log.d(LOG_ID, LOG_TAG);

        if (!checkReportingEnabled()) {
            Log.d(LOG_ID, LOG_MSG + "Analytics reporting disabled");
            return;
        }

        synchronized (payload) {
            try {
                payload.put(key, newObject);
            } catch (JSONException e) {
                Log.e(LOG_ID, LOG_MSG + "JSONException ", e);
            }
        }
    }

    /**
     * Re-evaluated on each call, so it also reports an override URL that appeared after
     * construction.
     */
    public boolean isEnabled(){
        return checkReportingEnabled();
    }

    /**
     * Reads the shared monitor flag, which the constructor and checkReportingEnabled set when
     * reporting becomes enabled.
     */
    public boolean isVBIv3Enabled(){
        return AnalyticsMonitor.getInstance().isVBIv3Enabled();
    }
}
