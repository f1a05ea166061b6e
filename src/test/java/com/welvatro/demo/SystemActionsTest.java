/*
 * Runs one action list on the start scene. It covers starting other apps, file commands, an HTTP
 * ping, a debug toast, opening the home screen, asking an activity for a result, and handing a
 * file to the installer. Afterwards the shadow activity's queues of started intents are drained
 * and searched, and the copied and removed files are checked on disk. The ping result is awaited
 * on screen.
 */
package com.welvatro.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.welvatro.demo.lib.Scene;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SystemActionsTest {
    @Test
    public void otherAppsHttpPingFileActionsAndDebugToasts() throws Exception {
        AppRun app = AppRun.configured(AppRun.launcherIntent());
        assertTrue(app.runUntil(() -> app.onScreen("Welcome") != null, 60000));
        Scene scene = StartApp.scene(app.activity().getWindow().getDecorView());
        File dir = new File(app.activity().getFilesDir(), "drop");
        // A package file that is already in the files directory once the start scene shows; both
        // copies read from it.
        File src = new File(app.activity().getFilesDir(), "_DEFAULT__page.html");
        // Order matters: the directory must exist before the copies, and gone.html must be copied
        // before rm deletes it.
        scene.doAction(new JSONArray()
                .put(new JSONArray("[\"startActivity\", {\"name\": \"android.settings.SETTINGS\"}]"))
                .put(new JSONArray().put("mkdir").put(dir.getPath()))
                .put(new JSONArray().put("cp").put(src.getPath()).put(new File(dir, "copy.html").getPath()))
                .put(new JSONArray().put("cp").put(src.getPath()).put(new File(dir, "gone.html").getPath()))
                .put(new JSONArray().put("rm").put(new File(dir, "gone.html").getPath()))
                .put(new JSONArray("[\"http_ping\", {\"url\": \"http://127.0.0.1:8765/studio/index.html\"}, \"title\"]"))
                .put(new JSONArray("[\"debug\", \"hello\"]"))
                .put(new JSONArray("[\"explore\", {}]"))
                .put(new JSONArray("[\"startActivity\", {\"name\": \"android.intent.action.PICK\", \"type\": \"activity_for_result\"}]"))
                .put(new JSONArray("[\"install_apk\", \"page.html\"]")));
        List<ShadowActivity.IntentForResult> forResult = new ArrayList<>();
        // Each call removes the entry it returns, so the loop empties the queue of starts made for
        // a result.
        for (ShadowActivity.IntentForResult i; (i = shadowOf(app.activity()).getNextStartedActivityForResult()) != null; )
            forResult.add(i);
        // A request code of 0 or more marks a start made for a result; a plain start uses -1.
        assertTrue("a result is asked for", forResult.stream().anyMatch(i -> "android.intent.action.PICK".equals(i.intent.getAction())
                && i.requestCode >= 0));

        // Plain starts are drained into their own list, where the settings, home and installer
        // intents are looked for.
        List<Intent> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(app.activity()).getNextStartedActivity()) != null; )
            started.add(i);
        assertTrue(started.stream().anyMatch(i -> "android.settings.SETTINGS".equals(i.getAction())));
        assertTrue("explore opens home", started.stream().anyMatch(i -> i.hasCategory(Intent.CATEGORY_HOME)));
        // install_apk is given a bare file name. The installer must get a content URI with read
        // permission granted.
        assertTrue("the installer gets a granted content URI", started.stream().anyMatch(i -> "content".equals(i.getScheme())
                && (i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0));
        assertTrue(Files.readString(new File(dir, "copy.html").toPath()).contains("Today's offers"));
        assertTrue(!new File(dir, "gone.html").exists());
        assertEquals("DEBUG: hello", ShadowToast.getTextOfLatestToast());
        // The ping's third argument, title, names the variable that receives its result, which a
        // scene text shows as 1.
        assertTrue("ping result in the var", app.runUntil(() -> app.onScreen("1") != null, 10000));
    }
}
