/*
 * Loads, once per process, a per-install id kept in shared preferences and the optional JSON
 * config asset, then serves both through static getters. init must run first. Until then, and
 * whenever the asset is missing, the config is null, so the throwing get fails while the
 * defaulting get returns its fallback.
 */
package com.welvatro.demo.lib;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvatro.util.Log;

import java.io.FileNotFoundException;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Read-only access to the optional build_config.json asset and a per-install unique id.
 */
public class ApkConfig {
    public static final String LOG_ID = "ApkConfig";

    public static final String EXPERIENCE_SWAP_ENABLED  = "experienceSwapEnabled";
    public static final String BLOCK_SERVICE            = "blockService";
    public static final String BLOCK_SERVICE_FEATURES   = "blockServiceFeatures";
    public static final String DEMO_RESTART_PERIOD      = "demoRestartPeriod";
    public static final String IMMERSIVE_MODE           = "immersiveMode";

    // Immutable config
    private static JSONObject mApkConfig;
    /**
     * Hex MD5 of the first-launch time in milliseconds, or the fallback string if MD5 is
     * unavailable; stays null if reading preferences failed.
     */
    private static String     mUniqueId;

    public static void init(Context context) {
        loadUniqueId(context);
        loadConfig(context);
    }

    /**
     * Throws when the key is absent and also when no config was loaded, since mApkConfig is then
     * null.
     */
    public static Object get(String key) throws Exception {
        return mApkConfig.get(key);
    }

    /**
     * Swallows every exception, so a missing key and a missing config both yield defaultVal.
     */
    public static Object get(String key, Object defaultVal) {
        Object result = defaultVal;
        try {
            result = mApkConfig.get(key);
        } catch (Exception ignored) {}
        return result;
    }

    public static String getUniqueId() {
        return mUniqueId;
    }

    private static void loadUniqueId(Context context) {
        // Check to see if we've already generated a uniqueId.
        // If not then generate it
        try {
            SharedPreferences settings = context.getSharedPreferences(LOG_ID, context.MODE_PRIVATE);
            mUniqueId = settings.getString("uniqueId", null);
            // Only the first launch generates an id. commit writes it synchronously so later calls
            // to init read the same value.
            if(mUniqueId == null) {
                mUniqueId = generateUniqueId(context);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("uniqueId", mUniqueId);
                editor.commit();
            }
        } catch(Exception e) {
            Log.e(LOG_ID, "Caught exception: ", e);
        }
    }

    private static void loadConfig(Context context) {
        // The build_config.json asset is optional; a missing file is silently ignored.
        try {
            // A missing asset and any other failure both leave mApkConfig unchanged, null on first
            // load; only the latter is logged.
            mApkConfig = JSONLoader.load(context.getAssets().open("build_config.json"));
        } catch(FileNotFoundException e) {
        } catch(Exception e) {
            Log.e(LOG_ID, "Caught exception: ", e);
        }
    }

    private static String generateUniqueId(Context context) {
        String result = "error_id_no_md5";
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(new Long(System.currentTimeMillis()).toString().getBytes());
            // Signum 1 makes the digest read as positive. toString(16) drops leading zeros, so the
            // id can be shorter than 32 hex digits.
            BigInteger bigInt = new BigInteger(1,digester.digest());
            result = bigInt.toString(16);
        } catch(Exception e) {}
        return result;
    }

    /**
     * May return null when the asset was absent or failed to parse.
     */
    public static JSONObject getConfig() {
        return mApkConfig;
    }
}
