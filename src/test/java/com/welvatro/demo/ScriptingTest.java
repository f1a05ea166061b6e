/*
 * Opens the script start screen, taps Add and checks the results of its actions: a variable of 9,
 * a flag text made visible by an expression, a preference read back as 4, and a delayed Done.
 */
package com.welvatro.demo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScriptingTest {
    @Test
    public void setvarFamilyVisibilityPrefsAndRunAfter() throws Exception {
        AppRun app = AppRun.configured(AppRun.launcherIntent().putExtra("startScreen", "script"));
        assertTrue(app.runUntil(() -> app.onScreen("Add") != null, 60000));
        // Before the tap, the expression keeps the flag text hidden, so its later presence shows
        // that the tap changed it.
        assertTrue(app.onScreen("Flag on") == null);
        app.tap(app.onScreen("Add"));
        assertTrue("addvar then setvar", app.runUntil(() -> app.onScreen("9") != null, 5000));
        assertNotNull("visible from an expression", app.onScreen("Flag on"));
        assertNotNull("setprefs then getprefs", app.onScreen("4"));
        assertTrue("runAfter", app.runUntil(() -> app.onScreen("Done") != null, 5000));
    }
}
