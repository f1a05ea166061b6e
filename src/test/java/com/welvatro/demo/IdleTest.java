/*
 * Follows the app's relaunch alarm through several idle paths: the watchdog armed about ten
 * minutes out on a scene change, a periodic restart, and a scene timer. It also covers a
 * screen-off relaunch while the idle service runs, and an explore restart when the activity stops.
 * Each alarm check goes through relaunchIn, which also asserts that the alarm's intent resolves to
 * MainTab. The steps run in order because each starts from the screen the previous one left.
 */
package com.welvatro.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.welvatro.demo.lib.ApkConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class IdleTest {
    /** How long from now the app's relaunch alarm is set for; it starts MainTab. */
    static long relaunchIn() {
        Context ctx = RuntimeEnvironment.getApplication();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        Intent relaunch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MainTab.class.getName(), ctx.getPackageManager().resolveActivity(relaunch, 0).activityInfo.name);
        return alarm.triggerAtTime - System.currentTimeMillis();
    }

    @Test
    public void watchdogOnSceneChangesPeriodicRestartAttractTimerScreenOffRelaunchAndExploreRestart() throws Exception {
        AppRun app = AppRun.configured(AppRun.launcherIntent());
        assertTrue(app.runUntil(() -> app.onScreen("Welcome") != null, 60000));
        app.tap(app.onScreen("Next"));
        assertTrue(app.runUntil(() -> app.onScreen("Second scene") != null, 10000));
        // 600000 ms is ten minutes; the 5000 ms slack covers the time since the alarm was set.
        assertTrue("watchdog re-armed", Math.abs(relaunchIn() - 600000) < 5000);

        // The change goes into the live config object, so the tick sent next acts on it without
        // any reload.
        ApkConfig.getConfig().put("demoRestartPeriod", 1);
        app.activity().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        assertTrue("back to the boot screen", app.runUntil(() -> app.onScreen("Welcome") != null, 10000));
        app.tap(app.onScreen("Next"));
        assertTrue(app.runUntil(() -> app.onScreen("Second scene") != null, 10000));
        // 61 seconds of fake time pass on the main looper, enough for the second scene's timer to
        // fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue("the scene's timer returns to the start scene", app.runUntil(() -> app.onScreen("Welcome") != null, 10000));

        ServiceController<IdleService> idle = Robolectric.buildService(IdleService.class).create();
        app.activity().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // After 4 idle seconds, the relaunch alarm must be due within 3000 ms.
        assertTrue("relaunch after screen off", relaunchIn() <= 3000);
        assertEquals("screenOff", app.activity().getSharedPreferences("app_meta", Context.MODE_PRIVATE).getString("start_reason", null));
        idle.destroy();
        assertFalse("the screen-off wake lock ends with the service", ShadowPowerManager.getLatestWakeLock().isHeld());

        app.controller.pause().stop();
        // Pausing and stopping the activity, as when a visitor leaves the app, sets the relaunch
        // about 240000 ms (four minutes) ahead.
        assertTrue("explore restart", Math.abs(relaunchIn() - 240000) < 5000);
    }
}
