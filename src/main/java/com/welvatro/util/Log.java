/*
 * Passes each call straight to android.util.Log with the same tag, message and level.
 */
package com.welvatro.util;

/**
 * The app's log: hands every call on to android.util.Log.
 */
public class Log {
    public static void d(String tag, String msg) { android.util.Log.d(tag, msg); }

    public static void i(String tag, String msg) { android.util.Log.i(tag, msg); }

    public static void w(String tag, String msg) { android.util.Log.w(tag, msg); }

    /**
     * With a Throwable, android.util.Log appends its stack trace to the message.
     */
    public static void w(String tag, String msg, Throwable tr) { android.util.Log.w(tag, msg, tr); }

    public static void e(String tag, String msg) { android.util.Log.e(tag, msg); }

    public static void e(String tag, String msg, Throwable tr) { android.util.Log.e(tag, msg, tr); }
}
