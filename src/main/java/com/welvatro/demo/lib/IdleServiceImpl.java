/*
 * Runs the work of a long-lived background service whose host Service is passed in through
 * bindService before the other lifecycle calls. Every lifecycle method dereferences that host, so
 * bindService must come first. On create it shows a foreground notification on Android O and
 * later, starts a DNS VPN service when addresses are configured, and starts a preference-writing
 * pulse every 15 seconds. A screen-off receiver can acquire a wake lock and schedule an app
 * restart after 3 seconds, unless restarts are blocked, a call is active or auto start is off. The
 * wake lock count the receiver raises is brought back to zero by onStartCommand and onDestroy.
 */
package com.welvatro.demo.lib;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.welvatro.demo.ServiceInterface;
import com.welvatro.demo.lib.analytics.AnalyticsEngine;
import com.welvatro.demo.lib.analytics.ConnectivityAnalytics;
import com.welvatro.demo.lib.analytics.HeartbeatAnalytics;
import com.welvatro.demo.lib.ApkConfig;
import com.welvatro.util.Log;
import com.welvatro.util.ResourceProxy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdleServiceImpl implements ServiceInterface {
    private static final String LOG_ID                 = "IDLE_SERVICE";
    private static final String BLOCK_RESTART_KEY      = "screen_off_restart_blocked";

    /**
     * In milliseconds, so 15 * 1000 gives one pulse every 15 seconds.
     */
    private static final int    PULSE_PERIOD           = 15 * 1000;

    /**
     * Host service set by bindService; onCreate, onDestroy, onStartCommand and the pulse all use
     * it.
     */
    private Service _s;
    private Handler _handler;
    private PowerManager.WakeLock _wakelock;
    /**
     * Number of acquires made by the screen-off receiver that have not yet been released, so
     * releaseWakelocks can release exactly that many.
     */
    private int _wakelockCount = 0;

    //----------------------------------------------
    private HeartbeatAnalytics heartbeat;
    private ConnectivityAnalytics connectivityAnalytics;

    //----------------------------------------------
    // periodically record the last time the session was known to be alive
    Runnable pulse = new Runnable() {
        @Override
        public void run() {
            Log.d(LOG_ID, "pulse");
            // Shares the analytics preferences file; elapsedRealtime counts from boot and is
            // unaffected by wall-clock changes, unlike currentTimeMillis, and both are stored.
            SharedPreferences sp = _s.getSharedPreferences(AnalyticsEngine.ANALYTICS_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();
            long now = SystemClock.elapsedRealtime();
            long currentTime = System.currentTimeMillis();
            ed.putLong("sessionLastElapsedTime", now);
            ed.putLong("sessionLastCurrentTime", currentTime);
            ed.apply();
            // Reposts itself, so the pulse keeps running until onDestroy removes it.
            _handler.postDelayed(pulse, PULSE_PERIOD);
        }
    };

    //-----------------------------------------------------------------
    public static void setBlockScreenOffRestarts(Context context, boolean block) {
        // Stores the flag the screen-off receiver checks. A stop reason of nightlyOff is written
        // to app_meta only when the flag goes from false to true; setting true again, or setting
        // false, leaves the stop reason as it was.
        try
        {
            SharedPreferences sp = context.getSharedPreferences("idle", Context.MODE_PRIVATE);

            if (block != sp.getBoolean(BLOCK_RESTART_KEY, false)) {
                if (block) {
                    SharedPreferences metaSP = context.getSharedPreferences("app_meta", Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed = metaSP.edit();
                    ed.putString("stop_reason", "nightlyOff");
                    ed.commit();
                    Log.d(LOG_ID, "Stop reason = nightlyOff");
                }
            }

            SharedPreferences.Editor ed = sp.edit();
            ed.putBoolean(BLOCK_RESTART_KEY, block);
            // commit writes synchronously, so the receiver sees the new flag as soon as this
            // returns.
            ed.commit();
        }
        catch(Exception eek)
        {
            Log.e(LOG_ID, "Caught exception: ", eek);
        }

    }

    public static boolean getBlockScreenOffRestarts(Context context) {

        try
        {
            SharedPreferences sp = context.getSharedPreferences("idle", Context.MODE_PRIVATE);
            // An unset flag, or any exception, yields false, so screen-off restarts are allowed by
            // default.
            return sp.getBoolean(BLOCK_RESTART_KEY, false);
        }
        catch(Exception eek)
        {
            Log.e(LOG_ID, "Caught exception: ", eek);
        }

        return false;
    }

    //-----------------------------------------------------------------
    public static Intent getServiceIntent(Context context)
    {
        // The intent uses the package name as its action and targets the IdleService class in that
        // package; null is returned if building it throws.
        Intent ret = null;

        try
        {
            String _pkg = context.getPackageName();
            ret = new Intent(_pkg);
            ret.setClassName(_pkg, "com.welvatro.demo.IdleService");
        }
        catch(Exception eek)
        {
            Log.e(LOG_ID, "Couldn't load service shell: ", eek);
        }

        return ret;
    }
    //-----------------------------------------------------------------

    @Override
    public void bindService(Service s) {
        _s = s;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onLowMemory() {

    }

    @Override
    public void onCreate() {
        Log.i(LOG_ID, "onCreate()");

        // build the persistent notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // getIdentifier returns 0 for a missing resource; ContextCompat.getColor then throws
            // NotFoundException, which is caught, so the color stays 0.
            Resources res = _s.getResources();

            int iconId = res.getIdentifier("ic_stat_name", "drawable", _s.getPackageName());
            int assetColorID = res.getIdentifier("notification_icon_color", "color", _s.getPackageName());
            int colorARGB = 0;

            try {
                colorARGB = ContextCompat.getColor(_s, assetColorID);
            } catch (Resources.NotFoundException nfe) {
                Log.e(LOG_ID, "Couldn't fetch color", nfe);
            }

            Log.d(LOG_ID, "package = " + _s.getPackageName() + ", id = " + iconId);

            Notification.Builder builder = new Notification.Builder(_s, LibConstants.NOTIF_BG_CHANNEL_ID)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(iconId)
                    .setColor(colorARGB)
                    .setContentTitle(MiscHelper.getAppName(_s, false))
                    .setContentText(ResourceProxy.getStringRes(res, "notification_running_bg", "Running in background..."));

            // The same notification id is used here and in onStartCommand, so each later start
            // replaces this notification instead of adding one.
            _s.startForeground(LibConstants.NOTIF_BG_IDLE_SERVICE, builder.build());
        }

        // acquire wakelock.
        PowerManager pm = (PowerManager)_s.getSystemService(Context.POWER_SERVICE);

        // Created once and reused; with FULL_WAKE_LOCK and ACQUIRE_CAUSES_WAKEUP, acquiring it in
        // the receiver turns the screen back on.
        if (null == _wakelock) {
            _wakelock = pm.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "DA idle wakelock");
        }

        // The handler uses the looper of the thread running onCreate; the pulse and the delayed
        // restart both run there.
        _handler = new Handler();

        // watch the screen turn off so we can relaunch the app
        _s.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        Log.i(LOG_ID, "registered ACTION_SCREEN_OFF receiver");

        //----------------------------------------------
        startVpnService(_s);
        heartbeat = HeartbeatAnalytics.getInstance( _s );
        connectivityAnalytics = ConnectivityAnalytics.getInstance( _s );
        // Removing any pending pulse first keeps a repeated onCreate from starting a second chain.
        _handler.removeCallbacks( pulse );
        _handler.postDelayed(pulse, PULSE_PERIOD);
    }

    @Override
    public void onDestroy() {
        Log.i(LOG_ID, "onDestroy()");
        // A screen-off acquire not yet released by onStartCommand is released here, with the
        // receiver and the pulse that onCreate started.
        releaseWakelocks();
        _s.unregisterReceiver(mReceiver);
        _handler.removeCallbacks(pulse);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(LOG_ID, "onStartCommand(): startId = " + startId + ": " +
                      (null != intent ? intent.toString() : "no_intent"));

        // build the persistent notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Builds and posts the same foreground notification as onCreate on every start
            // command.
            Resources res = _s.getResources();

            int iconId = res.getIdentifier("ic_stat_name", "drawable", _s.getPackageName());
            int assetColorID = res.getIdentifier("notification_icon_color", "color", _s.getPackageName());
            int colorARGB = 0;

            try {
                colorARGB = ContextCompat.getColor(_s, assetColorID);
            } catch (Resources.NotFoundException nfe) {
                Log.e(LOG_ID, "Couldn't fetch color", nfe);
            }

            Log.d(LOG_ID, "package = " + _s.getPackageName() + ", id = " + iconId);

            Notification.Builder builder = new Notification.Builder(_s, LibConstants.NOTIF_BG_CHANNEL_ID)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(iconId)
                    .setColor(colorARGB)
                    .setContentTitle(MiscHelper.getAppName(_s, false))
                    .setContentText(ResourceProxy.getStringRes(res, "notification_running_bg", "Running in background..."));

            _s.startForeground(LibConstants.NOTIF_BG_IDLE_SERVICE, builder.build());
        }

        // Each start command releases every wake lock acquired by screen-off events so far.
        releaseWakelocks();

        // make sure we get restarted when Android kills us for memory
        return Service.START_STICKY;
    }

    private void releaseWakelocks() {
        // Releases once per counted acquire; for example, two screen-off events give a count of 2
        // and two release calls. Once the count is zero, a further call does nothing.
        while (_wakelockCount > 0) {
            Log.i(LOG_ID, "releasing wakelock");
            _wakelock.release();
            _wakelockCount--;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(LOG_ID, "onBind(): intent = " + intent.toString());

        // The LocalBinder's getService returns this instance to callers in the same process.
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {

    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called when clients bind again.
        return false;
    }

    public class LocalBinder extends Binder {
        IdleServiceImpl getService() {
            return IdleServiceImpl.this;
        }
    }
    private final IBinder mBinder = new LocalBinder();

    //-----------------------------------------------------------------------------
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // launch an intent to start us up again
            if (null != intent) {
                Log.i(LOG_ID, "onReceive(): " + intent.toString());

                // Checks run in order: the block flag, then the call state, then shouldAutoStart,
                // which counts as true when unset.
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    // are we supposed to wake up?
                    if (getBlockScreenOffRestarts(context)) {
                        Log.i(LOG_ID, "ignoring ACTION_SCREEN_OFF");
                        return;
                    }

                    // is there a phone call?
                    if (!MiscHelper.isCallIdle(context)) {
                        Log.i(LOG_ID, "ignoring ACTION_SCREEN_OFF because telephone call state is not idle");
                        return;
                    }

                    // bail if auto start is toggled off
                    SharedPreferences preferences = context.getSharedPreferences("app_meta", Context.MODE_PRIVATE);

                    if (!preferences.getBoolean("shouldAutoStart", true)) {
                        Log.i(LOG_ID, "Ignoring ACTION_SCREEN_OFF because auto start is toggled off.");
                        return;
                    }

                    // only store the service start reason if it hasn't been stored yet
                    if (!preferences.contains("start_reason")) {
                        SharedPreferences.Editor ed = preferences.edit();
                        ed.putString("start_reason", "screenOff");
                        ed.apply();
                    }

                    // acquire a wakelock to be sure we don't go back to sleep
                    try {
                        Log.i(LOG_ID, "acquiring wakelock");
                        // Wake locks are reference counted by default, so each acquire needs its
                        // own release, which the count records. If acquire throws, the count is
                        // not raised.
                        _wakelock.acquire();
                        _wakelockCount++;
                        Log.i(LOG_ID, "acquired wakelock");
                    } catch ( Exception eek ) {

                    }

                    // After 3000 ms a restart is requested from MiscHelper, passing a further 3000
                    // ms delay.
                    _handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(LOG_ID, "restarting");
                            MiscHelper.restartSoon(context, 3000, "idle resume");
                        }
                    }, 3000);
                }
            }
        }
    };

    @Override
    public int version() {
        // Reports version 1 of the ServiceInterface contract.
        return 1;
    }

    //----------------------------------------------------------------
    static String[] findVpnDnsAddresses()
    {
        Log.d(LOG_ID, "findVpnDnsAddresses()");

        // The runtime Config array takes priority; the APK config is read only when Config returns
        // null.
        JSONArray urls = Config.getArray("dnsAddresses");

        if (null == urls) {
            JSONObject config = ApkConfig.getConfig();

            if (null != config) {
                try {
                    urls = config.getJSONArray("dnsAddresses");
                } catch (JSONException e) {
                    Log.e(LOG_ID, "Exception parsing dnsAddresses", e);
                    return null;
                }
            }
        }

        // A missing or empty list returns null, which startVpnService treats as not configured.
        if (null == urls || 0 == urls.length()) {
            return null;
        }

        String[] ret = new String[urls.length()];

        for (int i = 0; i < ret.length; i++) {
            // optString gives each entry's string form, so the array has exactly as many elements
            // as the JSON list.
            ret[i] = urls.optString(i);
        }

        return ret;
    }

    static void startVpnService(Context context)
    {
        Log.d(LOG_ID, "startVpnService()");

        String[] dnsUrls = findVpnDnsAddresses();

        if (null == dnsUrls)
        {
            Log.e(LOG_ID, "startVpnService(): can't find dnsAddresses in config - skipping");
            return;
        }
        else
        {
            try
            {
                Log.d(LOG_ID, "onActivityResult(): Launching VPN Service");
                Intent intent = new Intent();
                // Explicit component in this package with action START and the address list in the
                // DNS_URLS extra.
                intent.setComponent(new ComponentName(context.getPackageName(), "com.welvatro.demo.DnsVpnService" ));
                intent.setAction("START");
                intent.putExtra("DNS_URLS", dnsUrls);
                // On O and later, a service started this way is required by the platform to call
                // startForeground soon after it starts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
            } catch (Exception eek) {
                Log.e(LOG_ID, "startService exception ", eek);
            }
        }
    }
    //----------------------------------------------------------------
}
