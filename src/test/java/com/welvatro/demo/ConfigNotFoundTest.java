/*
 * Checks that a stem whose config the server doesn't have ends in a "Configuration Not Found"
 * dialog, and that the app asked for the device model's config and then for "_default_" before
 * giving up.
 */
package com.welvatro.demo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConfigNotFoundTest {
    @Test
    public void configMissingForModelAndDefaultSaysNotFound() throws Exception {
        AppRun app = AppRun.withStem("http://127.0.0.1:8765/stem/gone/", AppRun.launcherIntent());
        assertTrue(app.runUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // The title comes back as a CharSequence, so contentEquals compares its text.
            return d != null && d.isShowing() && "Configuration Not Found".contentEquals(shadowOf(d).getTitle());
        }, 30000));
        String asked = AppRun.postsSince(0);
        // "robolectric" is the device model Robolectric reports, so this path is the
        // model-specific lookup.
        assertTrue("model, then _default_", asked.contains("/robolectric/") && asked.contains("/_default_/"));
    }
}
