/*
 * Watches battery, power and dock broadcasts, plus the once-a-minute time tick, from inside an
 * Android service, keeping hourly battery extremes and charge counts in HealthData and forwarding
 * battery readings to BatteryAnalytics. bindService must run first, because it supplies the
 * context and service that onCreate uses to register one SimpleReceiver per Event and to restore
 * the hour's state from shared preferences. Every broadcast, and every Binder transaction with
 * code CODE_ARBITRARY_HEALTH_EVENT, goes through onEvent. onEvent closes the metrics log when the
 * clock passes into a new hour, updates the data and persists it through saveData. onLowMemory and
 * onDestroy also save.
 */
package com.welvatro.demo.lib.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;

import com.welvatro.demo.ServiceInterface;
import com.welvatro.demo.lib.Config;
import com.welvatro.demo.lib.Lib;
import com.welvatro.demo.lib.Logger;
import com.welvatro.demo.lib.Metrics;
import com.welvatro.demo.lib.MiscHelper;
import com.welvatro.demo.lib.Utils;
import com.welvatro.demo.lib.analytics.BatteryAnalytics;
import com.welvatro.demo.lib.analytics.ConnectivityAnalytics;
import com.welvatro.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Tracks key device metrics (e.g. battery) and reports them hourly.  If the service ends
 * unceremoniously, data may still be lost in between snapshots.
 */
public class HealthServiceImpl implements ServiceInterface {

    /**
     * Config key that, when true and Config is ready, makes shouldRun return false.
     */
    public static final String CONFIG_SERVICE_DISABLED = "healthServiceDisabled";
    /**
     * Config key for the minimum battery charge change, in whole percentage points, before a
     * battery-changed event is reported.
     */
    public static final String CONFIG_BATTERY_CHARGE_CHANGE_THRESHOLD = "batteryChargeChangeThreshold";
    /**
     * Config key for the minimum battery temperature change, in whole degrees, before a
     * battery-changed event is reported.
     */
    public static final String CONFIG_BATTERY_TEMP_CHANGE_THRESHOLD = "batteryTempChangeThreshold";

    private static final String LOG_ID = HealthServiceImpl.class.getSimpleName();

    /**
     * Static, so stopSelf is requested at most once per process, even if the service is created
     * again later.
     */
    private static boolean triedShutdown;

    /**
     * Loads the service shell class by name at runtime and returns null when it cannot be found,
     * so callers must check the result before starting or binding.
     */
    public static Intent getServiceIntent(Context ctx) {
        try {
            return new Intent(ctx, Class.forName("com.welvatro.demo.HealthService"));
        } catch (ClassNotFoundException cnfe) {
            Log.e(LOG_ID, "Couldn't load service shell: ", cnfe);
            return null;
        }
    }

    /**
     * Should this service be running?  VBIv3 being enabled also means no.
     */
    public static boolean shouldRun(Context context) {
        // The preference keeps the last enable state seen from config, and it defaults to enabled
        // on first use.
        SharedPreferences prefs = getSharedPrefs(context);
        boolean prefEnable = prefs.getBoolean("isActive", true);
        boolean cfgDisabled = Config.getBoolean(CONFIG_SERVICE_DISABLED, false);

        // The pref and config disagree exactly when prefEnable equals cfgDisabled, for example
        // pref true with the config disabled. The pref is then rewritten to !cfgDisabled, but only
        // while Config is ready, so an unloaded default is never persisted.
        if (Config.isReady() && prefEnable == cfgDisabled) {
            prefs.edit().putBoolean("isActive", !cfgDisabled).apply();
        }

        boolean isOn = !cfgDisabled;

        // Before Config is ready, the pref saved on an earlier run decides instead of the config
        // default.
        if (!Config.isReady()) {
            isOn = prefEnable;
            Log.i(LOG_ID, "Config not ready, falling back to pref: " + isOn);
        }

        // An enabled VBIv3 overrides both sources and always yields false.
        if (ConnectivityAnalytics.getInstance(context).isVBIv3Enabled()) {
            Log.i(LOG_ID, "shouldRun() returning false as VBIv3 enabled");
            isOn = false;
        }

        return isOn;
    }

    /**
     * While the app is active, saveData runs only after this many events; otherwise it runs after
     * every event.
     */
    protected static final int UNSAVED_EVENT_THRESHOLD = 15;

    protected static final int BATTERY_CHARGE_CHANGE_THRESHOLD_DEFAULT = 2;
    protected static final int BATTERY_TEMP_CHANGE_THRESHOLD_DEFAULT = 2;

    /**
     * Collects the current hour's events; closeLog attaches the hour's summary and closes it.
     */
    protected final Logger metricsLogger = new Logger("health_service");

    private BatteryAnalytics batteryAnalytics;

    /**
     * Start of the hour the current data belongs to. onEvent compares it with the current hour to
     * detect a rollover, and saveServiceState dereferences it, so initData must have set it before
     * any save.
     */
    protected Date dataDate;

    protected Context ctx;

    protected Service actualService;
    /**
     * One slot per Event value, filled in order by createListeners, which must run before
     * registerListeners walks the array.
     */
    protected SimpleReceiver[] receivers = new SimpleReceiver[Event.values().length];
    protected HealthData healthData;
    /**
     * Counts events since the last save; it drives the periodic save while the app is active.
     */
    protected int eventsSinceLastSave;
    /**
     * Reference values for the change thresholds. They start at -1, so the first real reading
     * always counts as a change, and they are persisted so the comparison survives a restart.
     */
    protected float lastBatteryPercent;
    protected int lastBatteryTemp;

    /**
     * Truncates the current local time to the start of its hour, for example 14:37:12.500 becomes
     * 14:00:00.000, so every moment in one hour maps to an equal Date.
     */
    protected static Date createDataDate() {
        Calendar now = Calendar.getInstance();
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        Date newDate = now.getTime();

        return newDate;
    }

    /**
     * Must run before onCreate, because onCreate registers receivers on ctx and reads preferences
     * through actualService. initData sets the defaults that restoreServiceState may then
     * overwrite.
     */
    public void bindService(Service service) {
        ctx = service.getApplicationContext();
        actualService = service;
        metricsLogger.init(ctx);
        initData();
    }

    /**
     * Each bind returns a new Binder whose health-event transactions are routed into onEvent.
     */
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onCreate() {
        Log.i(LOG_ID, "service is on thread " + Thread.currentThread().getName());
        // createListeners must precede registerListeners, because registerListeners iterates the
        // array it fills.
        createListeners();
        registerListeners();
        restoreServiceState();

        // batteryAnalytics is assigned only here, so battery and power events depend on onCreate
        // having run.
        batteryAnalytics = BatteryAnalytics.getInstance(ctx);

        // destroy ourself if config is broking & we should not even be running
        if (!shouldRun(actualService)) {
            Log.w(LOG_ID, "Health service started when it shouldn't run!");
            if (!triedShutdown) {
                triedShutdown = true;
                actualService.stopSelf();
            }
        }
    }

    public void onLowMemory() {
        // we may not have any time... here's our chance
        saveData();
    }

    public void onDestroy() {
        // we may not have any time... here's our chance
        saveData();
        unregisterListeners();
    }

    /**
     * START_STICKY asks Android to recreate the service after it is killed; the state kept in
     * preferences lets a recreated service resume the same hour.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }

    public boolean onUnbind (Intent intent) {
        return false;
    }

    public void onRebind (Intent intent) {
    }

    public int version() {
        throw new UnsupportedOperationException();
    }

    /**
     * Runs on each time tick and folds the current battery readings into the hour's HealthData;
     * each call adds one to either the charging or the discharging count, so those counts are
     * roughly minutes.
     */
    protected void checkValuesAndVolatiles() {
        // collect data
        Map<String, Object> metrics = new HashMap<String, Object>();

        Metrics.addBatteryAndChargeAndDockInfo(ctx, metrics);

        // run over the data and check for max and mins
        updateMinMaxAndValues(metrics);

    }

    /**
     * Runs on hour rollover. It attaches HealthData and RunData to the log as JSON, and either
     * serialization can fail without stopping the close. It then starts a fresh hour with initData
     * and persists that empty state at once.
     */
    protected void closeLog() {
        Log.i(LOG_ID, "closeLog()");
        try {
            metricsLogger.setExtraInfo("healthData", Utils.toJSONObjectString(healthData));
        } catch (Exception e) {
            Log.e(LOG_ID, "Couldn't serialize health data for log: ", e);
        }
        try {
            metricsLogger.setExtraInfo("runData", Utils.toJSONObjectString(new RunData(ctx)));
        } catch (Exception e) {
            Log.e(LOG_ID, "Couldn't serialize run data for log: ", e);
        }
        metricsLogger.close();
        initData();
        saveServiceState();
    }

    /**
     * Each receiver pairs an Event with the single broadcast action its filter matches.
     */
    protected void createListeners() {
        int i = 0;
        receivers[i++] = new SimpleReceiver(Event.TIME_TICK, Intent.ACTION_TIME_TICK);
        receivers[i++] = new SimpleReceiver(Event.BATTERY_CHANGED, Intent.ACTION_BATTERY_CHANGED);
        receivers[i++] = new SimpleReceiver(Event.BATTERY_LOW, Intent.ACTION_BATTERY_LOW);
        receivers[i++] = new SimpleReceiver(Event.BATTERY_OKAY, Intent.ACTION_BATTERY_OKAY);
        receivers[i++] = new SimpleReceiver(Event.POWER_CONNECTED, Intent.ACTION_POWER_CONNECTED);
        receivers[i++] = new SimpleReceiver(Event.POWER_DISCONNECTED, Intent.ACTION_POWER_DISCONNECTED);
        receivers[i++] = new SimpleReceiver(Event.DOCK_EVENT, "android.intent.action.DOCK_EVENT");
    }

    protected static SharedPreferences getSharedPrefs(Context ctx) { return ctx.getSharedPreferences("HealthService", Context.MODE_PRIVATE); }

    /**
     * Extras are copied first, so battery values added afterwards overwrite any extra with the
     * same key; a null bundle yields the battery values alone.
     */
    protected Map<String, Object> getSnapshot(Bundle bundle) {
        Map<String, Object> data = new HashMap<String, Object>();
        if (bundle != null)
            for (String key : bundle.keySet()) data.put(key, bundle.get(key));
        Metrics.addBatteryAndChargeAndDockInfo(ctx, data);
        return data;
    }

    protected Map<String, Object> getVolatileMetrics(Map<String, Object> metrics) {
        Map<String, Object> snapshot = new HashMap<String, Object>();
        snapshot.put("batteryPct", metrics.get("batteryPct"));
        snapshot.put("batteryTemp", metrics.get("batteryTemp"));
        return snapshot;
    }

    private int getBatteryChargeChangeThreshold() {
        int threshold;
        if (Config.isReady())
            threshold = Config.getInt(CONFIG_BATTERY_CHARGE_CHANGE_THRESHOLD, BATTERY_CHARGE_CHANGE_THRESHOLD_DEFAULT);
        else
            threshold = BATTERY_CHARGE_CHANGE_THRESHOLD_DEFAULT;
        return threshold;
    }

    private int getBatteryTempChangeThreshold() {
        int threshold;
        if (Config.isReady())
            threshold = Config.getInt(CONFIG_BATTERY_TEMP_CHANGE_THRESHOLD, BATTERY_TEMP_CHANGE_THRESHOLD_DEFAULT);
        else
            threshold = BATTERY_TEMP_CHANGE_THRESHOLD_DEFAULT;
        return threshold;
    }

    /**
     * Compares the reading with the stored reference values; only on a change larger than a
     * threshold does it store the new reading as the reference and return true.
     */
    protected boolean haveVolatileMetricsChanged(Map<String, Object> metrics) {
        if (!metrics.containsKey("batteryPct") && !metrics.containsKey("batteryTemp")) {
            Log.w(LOG_ID, "haveVolatileMetricsChanged: No metrics were included in map! Assuming no change.");
            return false;
        }
        float batteryPercent = (Float) metrics.get("batteryPct");
        int batteryTemp = (Integer) metrics.get("batteryTemp");
        // With the default of 2, the limits are 0.02 as a fraction of full charge and 20 in tenths
        // of a degree. A change from 0.50 to 0.53 counts, but 0.50 to 0.51 does not; likewise 300
        // to 321 counts, but 300 to 320 does not, because the test is strict.
        float batteryChargeChangeThreshold = Float.valueOf(getBatteryChargeChangeThreshold()) / 100;
        int batteryTempChangeThreshold = getBatteryTempChangeThreshold() * 10;
        if ((Math.abs(batteryPercent - lastBatteryPercent) > batteryChargeChangeThreshold) ||
                (Math.abs(batteryTemp - lastBatteryTemp) > batteryTempChangeThreshold)) {
            // charge or temp change threshold is met
            lastBatteryPercent = batteryPercent;
            lastBatteryTemp = batteryTemp;
            return true;
        }
        return false;
    }

    /**
     * Resets all per-hour state to the defaults, including the reference readings, so the first
     * battery event of a new hour is always reported.
     */
    protected void initData() {
        dataDate = createDataDate();
        eventsSinceLastSave = 0;
        healthData = new HealthData();
        lastBatteryPercent = -1f;
        lastBatteryTemp = -1;
    }

    /**
     * Shared handler for broadcasts, where event is set, and for Binder transactions, where event
     * is null. A null event takes the generic branch and is logged with a snapshot. Afterwards
     * data is saved right away unless the app is active.
     */
    protected void onEvent(Event event, String eventName, Bundle extras) {
        // check for hour completion
        if (dataDate != null) {
            // Because hour-truncated dates are compared, the rollover is noticed by the first
            // event of the new hour rather than at the boundary itself; with minute ticks that is
            // within about a minute.
            Date thisDate = createDataDate();
            if (thisDate.after(dataDate)) {
                // past the current hour
                Log.i(LOG_ID, "Hour complete, reporting device health metrics.");
                closeLog();
            }
        }

        // Keeps only the text after the last dot, for example
        // android.intent.action.POWER_CONNECTED becomes POWER_CONNECTED.
        if (eventName.contains("."))
            eventName = eventName.substring(eventName.lastIndexOf(".") + 1, eventName.length());

        // Time ticks only update the counters and extremes, and are not logged as events.
        if (Event.TIME_TICK.equals(event)) {
            checkValuesAndVolatiles();
        } else {
            // for battery only:  only save/send data if a volatile metric changed

            if (Event.BATTERY_CHANGED.equals(event)) {
                // Battery-changed broadcasts bypass the metrics log and reach BatteryAnalytics
                // only when a reading moved past its threshold.
                Map<String, Object> snapshot = new HashMap<String, Object>();
                Metrics.addBatteryAndChargeAndDockInfo(ctx, snapshot);

                if (!haveVolatileMetricsChanged(snapshot)) {
                    // battery change didn't meet lower threshold; ignore event
                    return;
                }

                getVolatileMetrics(snapshot);
                // Converts to display units rounded to one decimal: a charge of 0.8734 becomes
                // 87.34 and then 87.3 percent, and a temperature of 325 tenths becomes 32.5.
                float percChg = (Float) snapshot.get("batteryPct") * 100;
                float tempChg = (Integer) snapshot.get("batteryTemp") / 10f;

                batteryAnalytics.add("batteryPct", Math.round(percChg * 10) / 10.0);
                batteryAnalytics.add("batteryTemp", Math.round(tempChg * 10) / 10.0);
                batteryAnalytics.add("isCharging", (Boolean) snapshot.get("isCharging"));
                batteryAnalytics.add("chargeType", (String) snapshot.get("chargeType"));

                batteryAnalytics.allDataCollected();
            } else {
                metricsLogger.addEventWithVars(eventName, getSnapshot(extras));

                // Besides being logged, power connect and disconnect events push a fresh battery
                // reading to BatteryAnalytics, with no threshold check.
                if (Event.POWER_CONNECTED.equals(event) || Event.POWER_DISCONNECTED.equals(event)) {

                    // give the battery info time to catch up with the power event before reading it
                    try {
                        // Blocks the thread handling the event for one second; if the sleep is
                        // interrupted, the event is still processed.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    Map<String, Object> newSnapshot = new HashMap<String, Object>();
                    // Fresh battery info is requested before it is copied into newSnapshot.
                    Metrics.getNewBatteryInfo(ctx, null);
                    Metrics.addBatteryAndChargeAndDockInfo(ctx, newSnapshot);

                    float percChg = (Float) newSnapshot.get("batteryPct") * 100;
                    float tempChg = (Integer) newSnapshot.get("batteryTemp") / 10f;

                    batteryAnalytics.add("batteryPct", Math.round(percChg * 10) / 10.0);
                    batteryAnalytics.add("batteryTemp", Math.round(tempChg * 10) / 10.0);
                    batteryAnalytics.add("isCharging", (Boolean) newSnapshot.get("isCharging"));
                    batteryAnalytics.add("chargeType", (String) newSnapshot.get("chargeType"));

                    batteryAnalytics.allDataCollected();
                }
            }
        }

        // store data right away unless the app is active; then only every UNSAVED_EVENT_THRESHOLD events
        if (!MiscHelper.isActiveApp || ++eventsSinceLastSave >= UNSAVED_EVENT_THRESHOLD)
            saveData();
    }

    protected void registerListeners() {
        for (SimpleReceiver r : receivers)
            r.register(ctx);
    }

    /**
     * Restores only when a dataDate was saved, since -1 means none. The other values fall back to
     * the initData defaults already in the fields. If the restored hour has already passed, the
     * next event closes it.
     */
    protected void restoreServiceState() {
        SharedPreferences prefs = getSharedPrefs(actualService);
        long timeStored = prefs.getLong("dataDate", -1);
        if (timeStored > -1) {
            dataDate = new Date(timeStored);
            lastBatteryPercent = prefs.getFloat("lastBatteryPercent", lastBatteryPercent);
            lastBatteryTemp = prefs.getInt("lastBatteryTemp", lastBatteryTemp);
            try {
                // The new object replaces healthData only after populating succeeds, so a parse
                // error leaves the current data in place.
                String healthDataJSON = prefs.getString("jsonHealthData", null);
                HealthData newHealthData = new HealthData();
                Utils.populateFromJSONObjectString(newHealthData, healthDataJSON);
                healthData = newHealthData;
            } catch (JSONException | IllegalAccessException e) {
                Log.e(LOG_ID, "Couldn't deserialize health data!", e);
            }
        }
    }

    /**
     * Persists state, snapshots the log and restarts the unsaved-event count.
     */
    protected void saveData() {
        saveServiceState();
        metricsLogger.snapshot();
        eventsSinceLastSave = 0;
    }

    protected void saveServiceState() {
        // If serialization fails, this empty JSON object is stored in place of the data.
        String json = "{}";
        SharedPreferences.Editor editor = getSharedPrefs(actualService).edit();
        try {
            json = Utils.toJSONObjectString(healthData);
        } catch (JSONException | IllegalAccessException e) {
            Log.e(LOG_ID, "Couldn't serialize health data!", e);
        }
        editor.putLong("dataDate", dataDate.getTime());
        editor.putString("jsonHealthData", json);
        editor.putFloat("lastBatteryPercent", lastBatteryPercent);
        editor.putInt("lastBatteryTemp", lastBatteryTemp);
        editor.apply();
    }

    protected void unregisterListeners() {
        for (SimpleReceiver r : receivers) {
            r.unregister(ctx);
        }
    }

    /**
     * Advances one counter per call. Because HealthData starts at sentinel values, the first
     * reading sets both extremes, and each extreme is stamped with wall-clock time.
     */
    protected void updateMinMaxAndValues(Map<String, Object> metrics) {
        if ((Boolean) metrics.get("isCharging"))
            ++healthData.time_charging;
        else
            ++healthData.time_discharging;
        float battery = (Float) metrics.get("batteryPct");
        if (battery > healthData.battery_max) {
            healthData.battery_max = battery;
            healthData.battery_max_at = System.currentTimeMillis();
        }
        if (battery < healthData.battery_min) {
            healthData.battery_min = battery;
            healthData.battery_min_at = System.currentTimeMillis();
        }
        int batteryTemp = (Integer) metrics.get("batteryTemp");
        if (batteryTemp > healthData.battery_temp_max) {
            healthData.battery_temp_max = batteryTemp;
            healthData.battery_temp_max_at = System.currentTimeMillis();
        }
        if (batteryTemp < healthData.battery_temp_min) {
            healthData.battery_temp_min = batteryTemp;
            healthData.battery_temp_min_at = System.currentTimeMillis();
        }
    }

    protected enum Event {
        TIME_TICK,
        BATTERY_CHANGED,
        BATTERY_LOW,
        BATTERY_OKAY,
        POWER_CONNECTED,
        POWER_DISCONNECTED,
        DOCK_EVENT
    }

    public static class HealthData {
        int time_charging = 0;
        int time_discharging = 0;
        /**
         * The minimum fields start at MAX_VALUE and the maximum fields at -1, so the first reading
         * replaces both; a timestamp of -1 means not yet set.
         */
        float battery_min = Float.MAX_VALUE;
        long battery_min_at = -1;
        float battery_max = -1f;
        long battery_max_at = -1;
        int battery_temp_min = Integer.MAX_VALUE;
        long battery_temp_min_at = -1;
        int battery_temp_max = -1;
        long battery_temp_max_at = -1;
    }

    public static class RunData {
        /**
         * Boot time is estimated as the current wall-clock time minus the time since boot, so it
         * shifts if the wall clock is changed.
         */
        final long dev_boot_time = System.currentTimeMillis() - SystemClock.elapsedRealtime();  // not necessarily perfectly accurate, but close enough
        final long dev_uptime = SystemClock.elapsedRealtime();
        final long app_uptime = SystemClock.elapsedRealtime() - Lib.appStartTime;
        /**
         * Stays -1 when the preferences hold no install timestamp or cannot be read.
         */
        long app_install_time = -1;

        public RunData (Context ctx) {
            try {
                SharedPreferences sp = ctx.getSharedPreferences("app_meta", Context.MODE_PRIVATE);
                app_install_time = sp.getLong("tstamp_install", -1);
            } catch (Exception e) {
                Log.e(LOG_ID, "Can't load install time from preferences: ", e);
            }
        }

    }

    /////////////////
    // INNER CLASSES
    /////////////////


    static public final int CODE_ARBITRARY_HEALTH_EVENT = 1;

    protected class Binder extends android.os.Binder {
        @Override
        protected boolean onTransact(int code, Parcel inBundle, Parcel outBundle, int flags) throws RemoteException {
            // Codes other than CODE_ARBITRARY_HEALTH_EVENT go to the default Binder handling.
            if (code != CODE_ARBITRARY_HEALTH_EVENT)
                return super.onTransact(code, inBundle, outBundle, flags);
            else try {
                // The sender must have written a Bundle into the parcel, as SimpleServiceCommand
                // does. Its eventName and eventExtras entries are passed to onEvent with no Event.
                Bundle in = new Bundle();
                in.readFromParcel(inBundle);
                Log.d(LOG_ID, "Received external health event: " + in);
                onEvent(null, in.getString("eventName"), in.getBundle("eventExtras"));
                return true;
            } catch (Exception e) {
                // Any failure returns false to the caller instead of propagating through the
                // binder.
                Log.e(LOG_ID, "Error handling binder transaction from external health event: ", e);
                return false;
            }
        }
    }

    protected class SimpleReceiver extends BroadcastReceiver {

        public final Event eventId;
        public final IntentFilter filter;
        protected boolean isRegistered;

        public SimpleReceiver(Event eventId, String eventName) {
            this.eventId = eventId;
            filter = new IntentFilter(eventName);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The full action string is passed, and onEvent trims it to the text after its last
            // dot.
            onEvent(eventId, intent.getAction(), intent.getExtras());
        }

        /**
         * Registers this receiver on the given context with its single-action filter.
         */
        public void register (Context ctx) {
            if (!isRegistered)
                ctx.registerReceiver(this, filter);
        }

        public void unregister (Context ctx) { ctx.unregisterReceiver(this); }

    }

}
