package com.welvatro.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

/**
 * What the host app knows of itself and of the device, filled in by the host before Lib.init.
 */
public class SystemConfig {
    public static String deviceId = "";
    public static String packageId;
    public static int packageVersionCode;
    public static String packageVersionName;
    /** "desk", "webtop", or null when the device is not docked. */
    public static String dockMode;

    /** Whether the app is in the background, and how long it waits there before it restarts. */
    public static boolean inBackground;
    public static long idleRestartDelay;
    public static boolean demoMode = true;

    /** Sets the media volume, as an index of the music stream. */
    public static void setVolume(Context ctx, int volume) {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    public static void setBackground(Activity activity, long idleRestartMs) {
        inBackground = true;
        idleRestartDelay = idleRestartMs;
    }

    public static void setForeground(Activity activity) {
        inBackground = false;
    }

    public static void exit(Activity activity) {
        inBackground = false;
    }

    public static void setIsDemoMode(Activity activity, Object reason, boolean isDemoMode) {
        demoMode = isDemoMode;
    }
}
