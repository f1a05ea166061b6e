/*
 * Starts the app with nothing set up and waits for the account prompt. Cancelling its dialog must
 * finish the activity and leave the "Configuration required" toast.
 */
package com.welvatro.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FirstRunCancelTest {
    @Test
    public void cancellingTheAccountPromptSaysConfigurationRequiredAndFinishes() throws Exception {
        AppRun app = new AppRun(AppRun.launcherIntent());
        assertTrue(app.runUntil(() -> app.prompt() != null, 20000));
        app.prompt().getDialog().cancel();
        assertTrue(app.runUntil(() -> app.activity().isFinishing(), 5000));
        assertEquals("Configuration required; Cannot continue.", ShadowToast.getTextOfLatestToast());
    }
}
