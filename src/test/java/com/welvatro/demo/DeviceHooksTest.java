/*
 * Exercises device-specific hooks on the "device" screen. It plants a photo in DCIM and a file in
 * Downloads, sets the ZTE hall-status property to "1", and puts the current minute into its own
 * server's config as the wipe time. A time tick must then delete the photo. The test then checks
 * the idle service's foreground notification, the hall state shown after "Lid", and stylus hover
 * enter and exit. It also checks the HTC charm notification and DemoFLO broadcast, and that "Wipe"
 * deletes the download.
 */
package com.welvatro.demo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.htc.wrap.charm.android.app.HtcWrapNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DeviceHooksTest {
    /**
     * Builds a single event at (5, 5) with no meta state and marks it as coming from a stylus.
     * Hover actions travel through dispatchGenericMotionEvent, not the touch path.
     */
    static void hover(View v, int action) {
        MotionEvent pen = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5, 5, 0);
        pen.setSource(InputDevice.SOURCE_STYLUS);
        v.dispatchGenericMotionEvent(pen);
    }

    @Test
    public void idleNotificationVendorHooksAndDeviceWipe() throws Exception {
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "visitor.jpg");
        photo.getParentFile().mkdirs();
        photo.createNewFile();
        File download = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "flyer.pdf");
        download.getParentFile().mkdirs();
        download.createNewFile();
        ShadowSystemProperties.override("persist.sys.zte.hallStatus", "1");
        // the config schedules the wipe for this minute; the device is logged in to a store, whose
        // experience package it runs
        if (Calendar.getInstance().get(Calendar.SECOND) > 40)
            Thread.sleep((61 - Calendar.getInstance().get(Calendar.SECOND)) * 1000L);
        Path content = AppRun.ownServer(8767), config = content.resolve("config.json");
        // replaceFirst puts the wipe time in as the first field of the top-level object. The
        // trailing comma then needs at least one field already there to stay valid JSON.
        Files.write(config, new String(Files.readAllBytes(config), StandardCharsets.UTF_8).replaceFirst("\\{",
                "{\"device_wipe_time\": \"" + new SimpleDateFormat("HH:mm").format(new Date()) + "\",").getBytes(StandardCharsets.UTF_8));
        RuntimeEnvironment.getApplication().getSharedPreferences("MainTab", Context.MODE_PRIVATE).edit().putString("_package_override", "DEFAULT").commit();
        AppRun app = AppRun.withStem("http://127.0.0.1:8767/stem/demo/", AppRun.launcherIntent().putExtra("startScreen", "device"));
        assertTrue(app.runUntil(() -> app.onScreen("Lid") != null, 60000));
        // ACTION_TIME_TICK is the once-a-minute broadcast; sending it directly makes the wipe
        // check run now, inside the scheduled minute.
        app.activity().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        assertTrue("wiped at its time", app.runUntil(() -> !photo.exists(), 5000));

        IdleService idle = Robolectric.buildService(IdleService.class).create().get();
        Notification running = shadowOf(idle).getLastForegroundNotification();
        // Compares drawable resource ids, because getSmallIcon returns an Icon, not the id.
        assertTrue("foreground with its icon", running.getSmallIcon().getResId() == R.drawable.ic_stat_name);
        assertTrue(running.color == app.activity().getColor(R.color.notification_icon_color));

        app.tap(app.onScreen("Lid"));
        // "1" is the hall-status value set through the system property above.
        assertTrue("ZTE hall state", app.runUntil(() -> app.onScreen("1") != null, 5000));
        hover(app.onScreen("1"), MotionEvent.ACTION_HOVER_ENTER);
        assertTrue("S Pen near", app.runUntil(() -> app.onScreen("Pen near") != null, 5000));
        hover(app.onScreen("Pen near"), MotionEvent.ACTION_HOVER_EXIT);
        assertTrue("S Pen gone", app.runUntil(() -> app.onScreen("Pen gone") != null, 5000));

        app.tap(app.onScreen("HTC"));
        assertTrue("charm notification", app.runUntil(() -> shadowOf((NotificationManager) app.activity().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1) instanceof HtcWrapNotification, 5000));
        boolean demoflo = false;
        // The flag ORs over every broadcast sent so far, so any single one with that action aimed
        // at DFReceiver passes.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            demoflo |= "com.htc.DemoFLO.DATARESTORESTART".equals(sent.getAction())
                    && "com.htc.demoflo.DFReceiver".equals(sent.getComponent().getClassName());
        assertTrue("DemoFLO broadcast", demoflo);
        app.tap(app.onScreen("Wipe"));
        assertTrue("wiped by the action", app.runUntil(() -> !download.exists(), 5000));
    }
}
