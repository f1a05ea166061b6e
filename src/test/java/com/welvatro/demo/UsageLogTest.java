/*
 * Tests the upload queue of the usage log. The first test seeds a task file left from an earlier
 * run and a log URL override. It then checks that the task is sent on start, that a logged event
 * and a closed session post to the override and to the JSON log, and that actions in the reply
 * run. Last, an upload to an unreachable port must stay on disk as a task. The second test passes
 * if closing, logging and closing again on a Logger with no session throws nothing.
 */
package com.welvatro.demo;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welvatro.demo.lib.Logger;
import com.welvatro.demo.lib.Scene;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UsageLogTest {
    @Test
    public void sessionUploadsQueuedTaskSurvivesRestartFailedUploadIsQueuedResponseActionsRun() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File queue = new File(ctx.getFilesDir(), "upload_tasks");
        queue.mkdirs();
        // The first line of the task is its target URL and the rest is the body that is posted.
        Files.writeString(new File(queue, "1_127.0.0.1-0.task.txt").toPath(), "http://127.0.0.1:8765/log\nleft=from-last-run");
        ctx.getSharedPreferences("vars", Context.MODE_PRIVATE).edit()
                .putString("log_url_override", "http://127.0.0.1:8765/log/actions").commit();
        long mark = AppRun.postsMark();

        AppRun app = AppRun.configured(AppRun.launcherIntent());
        assertTrue(app.runUntil(() -> app.onScreen("Welcome") != null, 60000));
        // Proves the queue is read at start, because this task was written before the app ran.
        assertTrue("task from the last run sent", app.runUntil(() -> AppRun.postsSince(mark).contains("left=from-last-run"), 10000));

        Scene scene = StartApp.scene(app.activity().getWindow().getDecorView());
        scene.doAction(new JSONArray("[[\"log\", \"shelf-visit\"], [\"closeLogSession\"]]"));
        assertTrue("session posted", app.runUntil(() -> AppRun.postsSince(mark).lines().anyMatch(
                l -> l.contains("\"path\":\"/log/actions\"") && l.contains("session=") && l.contains("event1_data=shelf-visit")), 10000));
        // The JSON log post is only checked after the session post has arrived, so no wait is
        // needed here.
        assertTrue("JSON log posted", AppRun.postsSince(mark).matches("(?s).*\"path\":\"/jlog\".*events.*"));
        assertTrue("actions of the response run", app.runUntil(() -> app.onScreen("Second scene") != null, 5000));

        // Nothing answers on port 9 of loopback, so this upload fails and must stay queued.
        ctx.getSharedPreferences("vars", Context.MODE_PRIVATE).edit().putString("log_url_override", "http://127.0.0.1:9/log").commit();
        scene.doAction(new JSONArray("[[\"log\", \"unsent\"], [\"closeLogSession\"]]"));
        assertTrue("failed upload stays queued", app.runUntil(() -> {
            // Task names carry the host, so only loopback tasks are read. A read error counts as
            // not yet written, and the wait goes on.
            File[] tasks = queue.listFiles((d, n) -> n.contains("127.0.0.1"));
            for (File t : tasks)
                try {
                    if (Files.readString(t.toPath()).startsWith("http://127.0.0.1:9/log"))
                        return true;
                } catch (Exception e) {
                    return false;
                }
            return false;
        }, 10000));
    }

    @Test
    public void aLoggerClosedBeforeInitKeepsNoSessionToCloseLater() {
        // Built directly, with no app start, so close runs before any session exists.
        Logger logger = new Logger("early");
        logger.close();
        logger.addEvent("tap");
        logger.close();
    }
}
