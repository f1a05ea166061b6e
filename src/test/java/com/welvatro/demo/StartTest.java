/*
 * Walks through the first start. The app asks for an account, an unknown address brings the prompt
 * back with its error, and demo leads to the server's start scene. That scene's Next button pushes
 * a second scene even though the scene holds an object the app does not know.
 */
package com.welvatro.demo;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Error text searched for inside the prompt's own view, not on the screen.
     */
    static final String NO_ACCOUNT = "No such account. Please check the email has no typos and is the correct one.";

    @Test
    public void firstStartAsksForTheAccountThenShowsTheStartSceneFromTheServer() throws Exception {
        AppRun app = new AppRun(AppRun.launcherIntent());
        assertTrue("prompt", app.runUntil(() -> app.prompt() != null, 20000));
        app.answerPrompt("nobody@example.com");
        // Waits for both conditions, since the prompt may reappear before its error text is set.
        assertTrue("unknown account prompts again with its error", app.runUntil(() -> app.prompt() != null
                && AppRun.findView(app.prompt().getView(), NO_ACCOUNT) != null, 20000));
        app.answerPrompt("demo");
        assertTrue("start scene", app.runUntil(() -> app.onScreen("Welcome") != null, 60000));
        app.tap(app.onScreen("Next"));
        assertTrue("pushed scene, its unknown object skipped",
                app.runUntil(() -> app.onScreen("Second scene") != null, 10000));
    }
}
