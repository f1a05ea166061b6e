package com.welvatro.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A clock corrected by the Date of server responses. The correction is kept in prefs once a
 * context is set; before that it lives in memory only.
 */
public class TimeSync {
    private static volatile long offset;
    private static SharedPreferences prefs;

    public static void setContext(Context ctx) {
        prefs = ctx.getApplicationContext().getSharedPreferences("time_sync", Context.MODE_PRIVATE);
        offset = prefs.getLong("offset", offset);
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis() + offset;
    }

    /**
     * Takes the server's time as that of the middle of the request.
     * @param localBefore local time before the request was sent
     * @param serverDate the server's Date header
     * @param localAfter local time when the response came
     */
    public static void adjustError(long localBefore, long serverDate, long localAfter) {
        offset = serverDate - (localBefore + localAfter) / 2;
        if (prefs != null) {
            prefs.edit().putLong("offset", offset).apply();
        }
    }
}
