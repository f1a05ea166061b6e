/*
 * Starts the app with no reachable server and only cached files. It copies the stub device config
 * into the files folder, pointing its "{{base}}" placeholder at an unserved port, and copies each
 * DEFAULT package file under the "_DEFAULT__" prefix. It then expects the start scene's "Welcome"
 * text to appear from that cache alone.
 */
package com.welvatro.demo;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class ConfigOfflineTest {
    @Test
    public void withTheServerDownTheCachedConfigAndPackageShowTheStartScene() throws Exception {
        // what an earlier run left: the device config and the DEFAULT package, from a server that
        // is now down
        Context ctx = RuntimeEnvironment.getApplication();
        // No test in this suite serves port 8769; the others use 8765, 8766 and 8767.
        String down = "http://127.0.0.1:8769";
        Path content = Paths.get("stubs/cmx/content");
        // Every "{{base}}" in the template is replaced, so each URL in the cached config points at
        // the down server and any fetch from it fails.
        Files.write(new File(ctx.getFilesDir(), "config.json").toPath(), new String(Files.readAllBytes(content.resolve("config.json")),
                StandardCharsets.UTF_8).replace("{{base}}", down).getBytes(StandardCharsets.UTF_8));
        for (File f : content.resolve("packages/DEFAULT").toFile().listFiles())
            Files.copy(f.toPath(), new File(ctx.getFilesDir(), "_DEFAULT__" + f.getName()).toPath());

        AppRun app = AppRun.withStem(down + "/stem/demo/", AppRun.launcherIntent());
        assertTrue(app.runUntil(() -> app.onScreen("Welcome") != null, 60000));
    }
}
