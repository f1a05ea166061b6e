/*
 * Serves its own editable copy of the content on port 8766 and waits for the start scene. It then
 * changes the DEFAULT package's "Welcome" text and gives that file's manifest entry an etag of
 * "2". Six-minute idles of the main looper stand in for periodic reloads, until the request record
 * shows a 304 for the stem config, sent with If-none-match, and the new text is on screen. Last,
 * menu item 2 must ask for the config again at once.
 */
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

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ConfigRefreshTest {
    @Test
    public void periodicReloadBringsAChangedFileToTheScreenThenGets304ForcedReloadAsksAtOnce() throws Exception {
        Path content = AppRun.ownServer(8766);
        AppRun app = AppRun.withStem("http://127.0.0.1:8766/stem/demo/", AppRun.launcherIntent());
        assertTrue(app.runUntil(() -> app.onScreen("Welcome") != null, 60000));
        // the publisher changes a file of the package and its manifest entry
        Path config = content.resolve("packages/DEFAULT/config.json"), manifest = content.resolve("packages/DEFAULT/manifest.json");
        // The quotes in the match keep the replacement to the exact "Welcome" string and not to
        // longer texts that contain the word.
        Files.write(config, new String(Files.readAllBytes(config), StandardCharsets.UTF_8).replace("\"Welcome\"", "\"Welcome back\"").getBytes(StandardCharsets.UTF_8));
        Files.write(manifest, new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8).replace("{\"name\": \"config.json\"}", "{\"name\": \"config.json\", \"etag\": \"2\"}").getBytes(StandardCharsets.UTF_8));
        // Requests before this mark belong to the first load, so only the reloads are searched.
        long mark = AppRun.postsMark();
        // (?s) lets .* run across the newlines of the request record; the pattern wants a
        // config.json under /stem/demo/ that was answered with status 304.
        String kept = "(?s).*/stem/demo/[^\"]*config.json\",\"status\":304.*";
        // At most three reloads, each six minutes of fake time; the loop stops early once the 304
        // appears.
        for (int reload = 0; reload < 3 && !AppRun.postsSince(mark).matches(kept); reload++) {
            // a download clears the config ETag, so the next periodic reload fetches it whole
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
            app.runUntil(() -> AppRun.postsSince(mark).matches(kept), 5000);
        }
        assertTrue("periodic reload", AppRun.postsSince(mark).matches(kept));
        assertTrue(AppRun.postsSince(mark).contains("If-none-match"));
        assertNotNull("changed file on the screen", app.onScreen("Welcome back"));
        long forced = AppRun.postsMark();
        // The menu is built first, as on a device, before item 2 is selected.
        app.activity().onCreateOptionsMenu(new RoboMenu());
        app.activity().onOptionsItemSelected(new RoboMenuItem(2));
        assertTrue(app.runUntil(() -> AppRun.postsSince(forced).contains("config.json\",\"status\""), 10000));
    }
}
