package com.welvatro.demo;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welvatro.demo.lib.Scene;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsFlowTest {
    static boolean posted(long mark, String type) {
        // Posts are logged one per line. The analytics payload sits inside each line as an escaped
        // JSON string, hence the backslashed quotes around type.
        return AppRun.postsSince(mark).lines().anyMatch(l -> l.contains("\"path\":\"/analytics\"")
                && l.contains("\\\"type\\\":\\\"" + type + "\\\""));
    }

    @Test
    public void eachAnalyticsTypeOfTheStartAndOfContentEventsIsPosted() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("vars", Context.MODE_PRIVATE).edit()
                .putString("vbiv3_url_override", "http://127.0.0.1:8765/analytics").commit();
        // The mark is taken before launch, so posts left in the log by earlier tests don't count.
        long mark = AppRun.postsMark();
        AppRun app = AppRun.configured(AppRun.launcherIntent());
        // Waits up to 60 s for the Welcome screen, while runUntil advances the looper in 50 ms
        // steps.
        assertTrue(app.runUntil(() -> app.onScreen("Welcome") != null, 60000));
        Scene scene = StartApp.scene(app.activity().getWindow().getDecorView());
        scene.doAction(new JSONArray("[[\"analyticEvent\", \"play-video\", {\"video\": \"clip\"}],"
                + "[\"analyticEvent\", \"setup-info\", {\"storeId\": \"S1\", \"deviceProfile\": \"kiosk\"}]]"));
        // Each type gets its own 15 s wait, and a failure message names the missing type.
        for (String type : new String[] {"connectivity", "focus", "app", "device", "experience", "info"})
            assertTrue(type, app.runUntil(() -> posted(mark, type), 15000));
        // the session ends on an event that carries no payload object
        scene.doAction(new JSONArray("[[\"analyticEvent\", \"session-start\", {}], [\"analyticEvent\", \"timeout\"]]"));
        // an event due at this very moment of the test's frozen clock waits for the next delivery
        app.runUntil(() -> false, 500);
        scene.doAction(new JSONArray("[[\"analyticEvent\", \"show-attract\", {}]]"));
        assertTrue("session", app.runUntil(() -> posted(mark, "session"), 15000));
    }
}
