/*
 * Opens the widgets start screen and checks that each widget type renders from its keys. These are
 * a computed label, HTML, a group, a text entry with a hint, a dialog, a timer that hides a text,
 * and a carousel that scrolls itself. It then drives the two snapping pagers with synthetic
 * touches and checks a page change made by setProps, then a remeasure.
 */
package com.welvatro.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.EditText;

import com.welvatro.demo.lib.HorizontalCarouselListView;
import com.welvatro.demo.lib.widgets.CMGroup;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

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

        // This horizontal pager has no pages, and a drag 150 px to the left must still return
        // true.
        CMGroup.SnappingHorizontalScrollView empty = app.find(CMGroup.SnappingHorizontalScrollView.class);
        empty.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 10));
        assertTrue("a pager with no pages takes a drag", empty.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 10)));
        CMGroup.SnappingVerticalScrollView pages = app.find(CMGroup.SnappingVerticalScrollView.class);
        // The moves run 80 px and then 110 px down from the start with no sideways motion, so the
        // vertical pager should intercept.
        pages.onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        pages.onInterceptTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 90));
        assertTrue("a vertical drag is the vertical pager's", pages.onInterceptTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 120)));
        // The up event ends the gesture before the page change below.
        pages.onInterceptTouchEvent(touch(MotionEvent.ACTION_UP, 10, 120));
        // scrollerPOS with next true asks the vertical pager to move forward one page.
        StartApp.scene(app.activity().getWindow().getDecorView())
                .doAction(new JSONArray("[[\"setProps\", \"pages\", {\"scrollerPOS\": {\"next\": true}}]]"));
        settle(pages);
        assertTrue("the page's action runs once", app.onScreen("1") != null && app.onScreen("2") == null);
        // Halves the height, for example 800 to 400. After remeasuring, the offset must equal one
        // new page height, so the pager stays on the second page.
        int height = pages.getHeight() / 2;
        pages.measure(MeasureSpec.makeMeasureSpec(pages.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        settle(pages);
        assertEquals("remeasured, the page keeps its place", height, pages.getScrollY());
    }

    static MotionEvent touch(int action, float x, float y) {
        // Zero down and event times are enough, since the handlers are called directly.
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    /** Runs the scroller to its end, as drawing the view does. */
    static void settle(View pager) {
        // One second of looper time lets pending posts run before the scroller is stepped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Three computeScroll calls step the scroller to its end, as successive draws would.
        for (int i = 0; i < 3; i++)
            pager.computeScroll();
    }
}
