/*
 * Seeds the health service's preferences with an unfinished hour of data and isActive false, then
 * launches a configured app. The app must start HealthService and store isActive as true. With the
 * service bound, a power-connected broadcast must upload a health_service log carrying healthData.
 * Menu item 3 and destroying the service must leave a persisted log naming the power event,
 * "restock" and "A3".
 */
package com.welvatro.demo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.Context;

import com.welvatro.demo.lib.services.HealthServiceImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HealthServiceTest {
    @Test
    public void startedByTheAppUploadsTheUnfinishedHourAndLogsEventsWithVars() throws Exception {
        Application ctx = RuntimeEnvironment.getApplication();
        // an hour left unfinished by an earlier run
        ctx.getSharedPreferences("HealthService", Context.MODE_PRIVATE).edit()
                .putLong("dataDate", System.currentTimeMillis() - 2 * 3600_000L).putString("jsonHealthData", "{}")
                .putBoolean("isActive", false).commit();
        AppRun app = AppRun.configured(AppRun.launcherIntent());
        assertTrue(app.runUntil(() -> app.onScreen("Welcome") != null, 60000));
        assertTrue("the app starts the health service", AppRun.startedServices().stream()
                .anyMatch(i -> HealthService.class.getName().equals(i.getComponent().getClassName())));
        assertTrue("the config's decision is kept for starts before the config is ready",
                ctx.getSharedPreferences("HealthService", Context.MODE_PRIVATE).getBoolean("isActive", false));

        ServiceController<HealthService> service = Robolectric.buildService(HealthService.class).create();
        // Robolectric doesn't start bound services by itself. Mapping the intent from
        // getServiceIntent to this instance's onBind result lets the app's bindService reach the
        // service built above.
        shadowOf(ctx).setComponentNameAndServiceForBindServiceForIntent(HealthServiceImpl.getServiceIntent(ctx),
                new ComponentName(ctx, HealthService.class), service.get().onBind(null));
        long mark = AppRun.postsMark();
        ctx.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertTrue("the finished hour's log uploaded", app.runUntil(() -> AppRun.postsSince(mark).lines()
                .anyMatch(l -> l.contains("logType=health_service") && l.contains("healthData")), 15000));

        app.activity().onCreateOptionsMenu(new RoboMenu());
        app.activity().onOptionsItemSelected(new RoboMenuItem(3));
        // Runs the app for 1000 ms so the menu action reaches the service before it is destroyed
        // and its log file is read.
        app.runUntil(() -> false, 1000);
        service.destroy();
        String log = Files.readString(new File(ctx.getFilesDir(), "_log_persist_health_service.json").toPath());
        assertTrue(log, log.contains("POWER_CONNECTED") && log.contains("restock") && log.contains("A3"));
    }
}
