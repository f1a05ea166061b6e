package com.welvatro.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The ETags of downloaded resources, by key (a URL, or manifest_&lt;package&gt;), kept across
 * restarts with the file name and modification time they belong to.
 */
public class Persistence {
    private static SharedPreferences prefs;

    public static void init(Context ctx) {
        prefs = ctx.getApplicationContext().getSharedPreferences("etags", Context.MODE_PRIVATE);
    }

    /** @return the ETag stored for key, or null when none is. */
    public static String getETag(String key) {
        if (prefs == null)
            return null;
        try {
            String etag = new JSONObject(prefs.getString(key, "{}")).optString("etag", null);
            return TextUtils.isEmpty(etag) ? null : etag;
        } catch (Exception e) {
            return null;
        }
    }

    public static void putETag(String key, String file, long mtime, String etag) {
        if (prefs == null)
            return;
        try {
            JSONObject entry = new JSONObject().put("file", file).put("mtime", mtime).put("etag", etag);
            prefs.edit().putString(key, entry.toString()).commit();
        } catch (Exception e) {
            Log.e("Persistence", "putETag(): " + key, e);
        }
    }

    /** Forgets every ETag, so that everything is fetched again. */
    public static void onUpgrade(Context ctx) {
        init(ctx);
        prefs.edit().clear().commit();
    }
}
