package com.welvatro.demo.lib;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.welvatro.demo.lib.net.ConnectionWatcher;
import com.welvatro.util.Log;
import com.welvatro.util.SystemConfig;
import com.welvatro.util.TimeSync;

import java.util.Map;
import java.util.TimeZone;

/**
 * Device facts for the logs: battery, charge and dock state, hardware, build, settings, time,
 * telephony, location, connectivity and lock state. The battery state is the last
 * ACTION_BATTERY_CHANGED broadcast, kept by the receiver that DemoActivity registers.
 */
public class Metrics {
    private static final String LOG_ID = "Metrics";

    private static Bundle batteryInfo = new Bundle();

    private static final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getBatteryInfo(intent);
            Logger.inst.noteBatteryStats(batteryInfo);
        }
    };

    public static void registerReceivers(Activity activity) {
        getNewBatteryInfo(activity, batteryReceiver);
    }

    public static void unregisterReceivers(Activity activity) {
        try {
            activity.getApplicationContext().unregisterReceiver(batteryReceiver);
        } catch (IllegalArgumentException e) {
            Log.w(LOG_ID, "unregisterReceivers(): not registered");
        }
    }

    /** Keeps the extras of a battery broadcast, when one is given, and returns the last ones. */
    public static synchronized Bundle getBatteryInfo(Intent batteryChanged) {
        if (batteryChanged != null && batteryChanged.getExtras() != null)
            batteryInfo = new Bundle(batteryChanged.getExtras());
        return batteryInfo;
    }

    /** Reads the sticky battery broadcast again, registering receiver for it when one is given. */
    public static Bundle getNewBatteryInfo(Context ctx, BroadcastReceiver receiver) {
        return getBatteryInfo(ctx.getApplicationContext().registerReceiver(receiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
    }

    /**
     * batteryPct is a Float 0..1, batteryTemp an Integer in tenths of a degree, isCharging a
     * Boolean, chargeType "ac", "usb", "wireless" or "none", and dockState the EXTRA_DOCK_STATE.
     */
    public static void addBatteryAndChargeAndDockInfo(Context ctx, Map metrics) {
        Bundle b = getBatteryInfo(null);
        if (b.isEmpty())
            b = getNewBatteryInfo(ctx, null);
        int level = b.getInt(BatteryManager.EXTRA_LEVEL, 0);
        int scale = b.getInt(BatteryManager.EXTRA_SCALE, 100);
        int status = b.getInt(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        int plugged = b.getInt(BatteryManager.EXTRA_PLUGGED, 0);
        metrics.put("batteryPct", scale > 0 ? (float) level / scale : 0f);
        metrics.put("batteryTemp", b.getInt(BatteryManager.EXTRA_TEMPERATURE, 0));
        metrics.put("isCharging", status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL);
        metrics.put("chargeType", plugged == BatteryManager.BATTERY_PLUGGED_AC ? "ac"
                : plugged == BatteryManager.BATTERY_PLUGGED_USB ? "usb"
                : plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS ? "wireless" : "none");
        Intent dock = ctx.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_DOCK_EVENT));
        metrics.put("dockState", dock == null ? Intent.EXTRA_DOCK_STATE_UNDOCKED
                : dock.getIntExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED));
    }

    public static void addHardwareInfo(Context ctx, Map metrics) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        metrics.put("manufacturer", Build.MANUFACTURER);
        metrics.put("model", Build.MODEL);
        metrics.put("device", Build.DEVICE);
        metrics.put("product", Build.PRODUCT);
        metrics.put("screenWidth", dm.widthPixels);
        metrics.put("screenHeight", dm.heightPixels);
        metrics.put("screenDensity", dm.densityDpi);
    }

    public static void addBuildInfo(Context ctx, Map metrics) {
        metrics.put("osVersion", Build.VERSION.RELEASE);
        metrics.put("sdkInt", Build.VERSION.SDK_INT);
        metrics.put("buildId", Build.DISPLAY);
        metrics.put("buildFingerprint", Build.FINGERPRINT);
    }

    public static void addSelfInfo(Map metrics) {
        metrics.put("deviceId", SystemConfig.deviceId);
        metrics.put("packageId", SystemConfig.packageId);
        metrics.put("appVersion", SystemConfig.packageVersionName);
        metrics.put("appVersionCode", SystemConfig.packageVersionCode);
        metrics.put("libVersion", LibVersion.version);
    }

    public static void addSettingsInfo(Context ctx, Map metrics) {
        metrics.put("screenBrightness", Settings.System.getInt(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        metrics.put("screenOffTimeout", Settings.System.getInt(ctx.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1));
    }

    public static void addTimeInfo(Context ctx, Map metrics) {
        metrics.put("deviceTime", TimeSync.currentTimeMillis());
        metrics.put("timeZone", TimeZone.getDefault().getID());
        metrics.put("uptime", SystemClock.elapsedRealtime());
    }

    public static void addTelephonyInfo(Context ctx, Map metrics) {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            metrics.put("netOp", tm.getNetworkOperator());
            metrics.put("netOpName", tm.getNetworkOperatorName());
            metrics.put("simState", tm.getSimState());
        }
    }

    public static void addLocationIfAvailable(Context ctx, Map metrics) {
        if (ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        Location loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (loc != null) {
            metrics.put("latitude", loc.getLatitude());
            metrics.put("longitude", loc.getLongitude());
        }
    }

    public static void addConnectivityInfo(Context ctx, Map metrics) {
        metrics.put("connectionState", ConnectionWatcher.getConnectionStateString());
    }

    public static void addLockInfo(Context ctx, Map metrics) {
        KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
        metrics.put("keyguardLocked", km.isKeyguardLocked());
        metrics.put("deviceSecure", km.isDeviceSecure());
    }

    /** Puts the store the device is logged into in the current log session's info. */
    public static void addStoreInfo(Context ctx) {
        if (DemoActivity._latestActivity != null)
            Logger.inst.setExtraInfo("storeID",
                    DemoActivity._latestActivity.getPreferences(Context.MODE_PRIVATE).getString("storeID", ""));
    }
}
