/*
 * Starts the app with a stem whose server has no package and checks that the package bundled in
 * the app is unpacked behind a dialog and its scene shows.
 */
package com.welvatro.demo;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResidentPackageTest {
    @Test
    public void packageShippedInTheAppIsUnpackedOnFirstStartAndShowsWhenTheServerHasNone() throws Exception {
        // Taken before launch, so postsSince returns only the requests this run makes, including
        // the 404 for the manifest.
        long mark = AppRun.postsMark();
        AppRun app = AppRun.withStem("http://127.0.0.1:8765/stem/resident/", AppRun.launcherIntent());
        assertTrue("unpacking dialog", AppRun.dialogShown("Unpacking content. Demo will start automatically when complete."));
        assertTrue("scene from the shipped package", app.runUntil(() -> app.onScreen("Shipped with the app") != null, 60000));
        assertTrue("the server has no such package",
                AppRun.postsSince(mark).contains("\"path\":\"/packages/RESIDENT/manifest.json\",\"status\":404"));
    }
}
