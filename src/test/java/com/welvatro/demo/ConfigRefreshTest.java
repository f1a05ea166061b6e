package com.welvatro.demo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ConfigRefreshTest {
    @Test
    public void periodicReloadGets304AndKeepsTheConfigForcedReloadAsksAtOnce() throws Exception {
        AppRun app = AppRun.configured(AppRun.launcherIntent());
        assertTrue(app.runUntil(() -> app.onScreen("Welcome") != null, 60000));
        long mark = AppRun.postsMark();
        for (int reload = 0; reload < 2; reload++) {
            // a download clears the config ETag, so the first periodic reload fetches it whole
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
            app.runUntil(() -> AppRun.postsSince(mark).matches("(?s).*config.json\",\"status\":304.*"), 5000);
        }
        assertTrue("periodic reload", AppRun.postsSince(mark).matches("(?s).*config.json\",\"status\":304.*"));
        assertTrue(AppRun.postsSince(mark).contains("If-none-match"));
        app.runUntil(() -> false, 1000);
        assertNotNull(app.onScreen("Welcome"));
        long forced = AppRun.postsMark();
        app.activity().onCreateOptionsMenu(new RoboMenu());
        app.activity().onOptionsItemSelected(new RoboMenuItem(2));
        assertTrue(app.runUntil(() -> AppRun.postsSince(forced).contains("config.json\",\"status\""), 10000));
    }
}
