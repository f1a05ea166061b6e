/*
 * Runs as the implementation behind the service component named in getServiceIntent, and keeps it
 * alive only while the config lists DNS addresses. shouldRun reads Config's dnsAddresses array
 * once Config is ready and stores the answer in the BlockService prefs. A start before the config
 * loads then reuses the last answer, and with none stored it says no. onStartCommand asks
 * shouldRun on each start and stops the service when the answer is no. bindService must come
 * first, because service is the context used there.
 */
package com.welvatro.demo.lib.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.IBinder;

import com.welvatro.demo.ServiceInterface;
import com.welvatro.demo.lib.Config;
import com.welvatro.demo.lib.LibVersion;
import com.welvatro.util.Log;

import org.json.JSONArray;

/**
 * The service that keeps DNS blocking up: it runs while the config lists "dnsAddresses", which
 * the DNS VPN service filters with, and stops itself once they are gone.
 */
public class BlockServiceImpl implements ServiceInterface {

    private static final String LOG_ID = BlockServiceImpl.class.getSimpleName();

    private Service service;

    public static Intent getServiceIntent(Context ctx) {
        // The component is named by a class-name string, resolved in this app's own package.
        return new Intent().setComponent(new ComponentName(ctx.getPackageName(), "com.welvatro.demo.BlockService"));
    }

    /**
     * True when the config lists DNS addresses. Before the config is ready, the answer last
     * stored decides.
     */
    public static boolean shouldRun(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("BlockService", Context.MODE_PRIVATE);
        if (!Config.isReady()) {
            return prefs.getBoolean("isActive", false);
        }
        JSONArray dns = Config.getArray("dnsAddresses");
        // A missing array and an empty one both count as off: [] has length 0, so isOn is false.
        boolean isOn = dns != null && dns.length() > 0;
        // apply writes to disk asynchronously, but the in-memory prefs already hold the new value
        // for the next read.
        prefs.edit().putBoolean("isActive", isOn).apply();
        return isOn;
    }

    @Override
    public void bindService(Service s) {
        service = s;
    }

    @Override
    public void onCreate() {
        Log.d(LOG_ID, "onCreate()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!shouldRun(service)) {
            Log.i(LOG_ID, "No DNS addresses: stopping");
            service.stopSelf();
            // NOT_STICKY keeps the system from recreating a service that has just stopped itself.
            // START_STICKY below asks for it to be recreated if it is killed.
            return Service.START_NOT_STICKY;
        }
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service can only be started.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }

    @Override
    public void onRebind(Intent intent) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_ID, "onDestroy()");
    }

    @Override
    public int version() {
        return LibVersion.intVersion;
    }
}
