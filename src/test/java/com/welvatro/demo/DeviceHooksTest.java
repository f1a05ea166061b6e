package com.welvatro.demo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DeviceHooksTest {
    @Test
    public void idleNotificationZteHallStateAndDeviceWipe() throws Exception {
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "visitor.jpg");
        photo.getParentFile().mkdirs();
        photo.createNewFile();
        ShadowSystemProperties.override("persist.sys.zte.hallStatus", "1");
        AppRun app = AppRun.configured(AppRun.launcherIntent().putExtra("startScreen", "device"));
        assertTrue(app.runUntil(() -> app.onScreen("Lid") != null, 60000));

        IdleService idle = Robolectric.buildService(IdleService.class).create().get();
        Notification running = shadowOf(idle).getLastForegroundNotification();
        assertTrue("foreground with its icon", running.getSmallIcon().getResId() == R.drawable.ic_stat_name);
        assertTrue(running.color == app.activity().getColor(R.color.notification_icon_color));

        app.tap(app.onScreen("Lid"));
        assertTrue("ZTE hall state", app.runUntil(() -> app.onScreen("1") != null, 5000));
        app.tap(app.onScreen("Wipe"));
        assertTrue("wiped", app.runUntil(() -> !photo.exists(), 5000));
        assertFalse(photo.exists());
    }
}
