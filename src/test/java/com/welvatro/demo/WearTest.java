/*
 * Checks the wake loop and the action channel to a paired watch. The app starts a wake service,
 * which sends /cm_wake messages again and again until the watch answers with /cm_wake_confirm.
 * After that answer no more wakes follow. Tapping the Watch object then sends its push action to
 * the watch as a /cm_action message.
 */
package com.welvatro.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.wearable.Watch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WearTest {
    /**
     * Counts the wake messages the paired watch has received so far.
     */
    static long wakes() {
        return Watch.PAIRED.received.stream().filter(m -> m.startsWith("/cm_wake")).count();
    }

    @Test
    public void watchIsWokenUntilItConfirmsAndContentSendsItActions() throws Exception {
        // Set before launch so that the paired watch exists when the app looks for it.
        System.setProperty("gms.wear.watch", "watch-1");
        AppRun app = AppRun.configured(AppRun.launcherIntent().putExtra("startScreen", "device"));
        assertTrue(app.runUntil(() -> app.onScreen("Watch") != null, 60000));

        Intent started = AppRun.startedServices().stream()
                .filter(i -> WearWatcherService.class.getName().equals(i.getComponent().getClassName())).findFirst().orElse(null);
        assertNotNull("the app starts the wake service", started);
        // The start is only recorded, so the service is built from the recorded intent by hand,
        // and that starts its wake loop.
        Robolectric.buildService(WearWatcherService.class, started).create();
        assertTrue("woken", app.runUntil(() -> wakes() == 1, 10000));
        // Five seconds of looper time let the next wake fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue("woken again until it confirms", app.runUntil(() -> wakes() == 2, 10000));
        Watch.PAIRED.send("/cm_wake_confirm", new byte[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Runs on for another second so that a late wake would be counted before the check.
        app.runUntil(() -> false, 1000);
        assertEquals("confirmed, not woken again", 2, wakes());

        app.tap(app.onScreen("Watch"));
        assertTrue(app.runUntil(() -> Watch.PAIRED.received.contains("/cm_action [\"push\",\"main\"]"), 10000));
    }
}
