package com.welvatro.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.welvatro.demo.lib.HorizontalCarouselListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    @Test
    public void eachWidgetTypeRendersFromItsKeys() throws Exception {
        AppRun app = AppRun.configured(AppRun.launcherIntent().putExtra("startScreen", "widgets"));
        assertTrue("labelEval", app.runUntil(() -> app.onScreen("Total: 42") != null, 60000));
        assertNotNull("html", app.onScreen("Bold offer"));
        assertNotNull("group with gpu_accel", app.onScreen("Row two"));
        EditText entry = app.find(EditText.class);
        assertEquals("Your email", entry.getHint().toString());
        assertTrue("dialog", ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue("timer sets the props state that hides the text",
                app.runUntil(() -> app.onScreen("Status shown") == null, 5000));
        HorizontalCarouselListView reel = app.find(HorizontalCarouselListView.class);
        assertNotNull(AppRun.findView(reel, "Slide three"));
        assertTrue("carousel scrolls itself", app.runUntil(() -> reel.getScrollX() > 0, 5000));
    }
}
