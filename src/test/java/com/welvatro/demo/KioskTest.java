/*
 * Sets up a low battery and device-like external storage, then launches the kiosk stem. The window
 * must stay on, dismiss the keyguard and cap brightness at 0.3, and the music volume must be 5.
 * The test then checks two upgrade offers, the new library jar in the files folder, and public
 * content mirrored into Movies. It also checks that a listed public file the server lacks isn't
 * marked as done.
 */
package com.welvatro.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class KioskTest {
    @Test
    public void screenKeptOnBrightnessCappedOnLowBatteryVolumeSetUpgradesOfferedPublicContentMirrored() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // A sticky broadcast is handed at once to any later receiver for battery changes; level 10
        // of scale 100 is 10 %, discharging.
        ctx.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 10).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        // as on a device, the public folders lie in external storage
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("Movies").getParentFile().toPath());
        AppRun app = AppRun.withStem("http://127.0.0.1:8765/stem/kiosk/", AppRun.launcherIntent());
        assertTrue(app.runUntil(() -> app.onScreen("Welcome") != null, 60000));
        WindowManager.LayoutParams attrs = app.activity().getWindow().getAttributes();
        assertTrue("kept on", (attrs.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue("keyguard dismissed", (attrs.flags & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD) != 0);
        // screenBrightness is a float, so it is compared within 0.001.
        assertEquals("capped at low_battery_brightness", 0.3f, attrs.screenBrightness, 0.001);
        AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue("upgrade dialog", AppRun.dialogShown("A new version of the demo is ready."));
        // The log line shows the in-app update check ran and failed; no store is present under
        // Robolectric.
        assertTrue("Play update check, no store here", ShadowLog.getLogsForTag("DemoActivity").stream()
                .anyMatch(l -> l.msg.contains("checkForAppUpdateAvailability: Failure checking")));
        assertTrue("newer lib from a package", app.runUntil(() -> AppRun.dialogShown("A new version is available and will update after this restart."), 20000));
        assertTrue(new File(ctx.getFilesDir(), "override-demo-lib.jar").exists());
        File promo = new File(Environment.getExternalStoragePublicDirectory("Movies"), "promo.txt");
        assertTrue("public content mirrored", app.runUntil(() -> promo.exists(), 20000));
        // Another 2000 ms lets the failed fetch finish before the preferences are read.
        app.runUntil(() -> false, 2000);
        assertTrue("a listed file the server lacks is tried again at the next start", app.activity()
                .getPreferences(Context.MODE_PRIVATE).getAll().keySet().stream().noneMatch(k -> k.endsWith("/public/manifest.json")));
    }
}
