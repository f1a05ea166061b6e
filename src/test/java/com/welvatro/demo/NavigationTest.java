/*
 * Walks the scene stack from the start scene. "Next" pushes the second scene and the back key pops
 * it. "Swap" replaces the top with the third scene, and "Home" returns to "Welcome". Last, the
 * options menu's first item must be "Widgets", and selecting id 0 must show "Total: 42".
 */
package com.welvatro.demo;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    @Test
    public void buttonsPushSwapAndReplaceBackKeyPopsMenuRunsItsAction() throws Exception {
        AppRun app = AppRun.configured(AppRun.launcherIntent());
        assertTrue(app.runUntil(() -> app.onScreen("Next") != null, 60000));
        app.tap(app.onScreen("Next"));
        assertTrue("push", app.runUntil(() -> app.onScreen("Second scene") != null, 5000));
        // The key goes straight to the activity's onKeyDown, the same path a hardware back press
        // takes.
        app.activity().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue("back pops", app.runUntil(() -> app.onScreen("Welcome") != null, 5000));
        app.tap(app.onScreen("Next"));
        assertTrue(app.runUntil(() -> app.onScreen("Swap") != null, 5000));
        app.tap(app.onScreen("Swap"));
        assertTrue("swap", app.runUntil(() -> app.onScreen("Third scene") != null, 5000));
        app.tap(app.onScreen("Home"));
        assertTrue("replace", app.runUntil(() -> app.onScreen("Welcome") != null, 5000));

        RoboMenu menu = new RoboMenu();
        app.activity().onCreateOptionsMenu(menu);
        // The title is a CharSequence, so contentEquals compares its text.
        assertTrue("Widgets".contentEquals(menu.getItem(0).getTitle()));
        app.activity().onOptionsItemSelected(new RoboMenuItem(0));
        assertTrue("menu action", app.runUntil(() -> app.onScreen("Total: 42") != null, 5000));
    }
}
