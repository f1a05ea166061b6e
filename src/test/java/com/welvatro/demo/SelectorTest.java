/*
 * Sends a secret touch gesture to the shown scene of the device start screen while the app treats
 * the device as a watch. With experienceSwapEnabled true, the gesture opens the Experience
 * Selector dialog. With it false, the same gesture finishes the activity and leaves no alarm, so
 * nothing relaunches the app. touch and secretGesture build the gesture from raw events and
 * advance the main looper's clock between them, so the hold times are real to the view.
 */
package com.welvatro.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.welvatro.demo.lib.ApkConfig;
import com.welvatro.demo.lib.Scene;
import com.welvatro.demo.lib.wear.WearHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SelectorTest {
    /** A finger on an empty spot of the scene, held for holdMs. */
    static void touch(View scene, long holdMs) {
        long down = SystemClock.uptimeMillis();
        // Down and up share the down time, as in one real touch, and the point (5,5) lies away
        // from the scene's objects.
        scene.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Idling the looper moves the clock the view reads, so the finger is held for holdMs
        // before it is lifted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        scene.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        // Leaves 400 ms of looper time after each release before the next touch starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Long press, five taps, long press. */
    static void secretGesture(View scene) {
        touch(scene, 700);
        for (int i = 0; i < 5; i++)
            touch(scene, 50);
        touch(scene, 700);
    }

    @Test
    public void secretGestureOnAWatchOpensTheExperienceSelectorOrExitsWithoutRestart() throws Exception {
        AppRun app = AppRun.configured(AppRun.launcherIntent().putExtra("startScreen", "device"));
        assertTrue(app.runUntil(() -> app.onScreen("Lid") != null, 60000));
        // The gesture goes to the visible Scene view, found by walking the decor view.
        View scene = AppRun.first(app.activity().getWindow().getDecorView(), v -> v instanceof Scene && v.isShown());
        // Static flag read by the app, set here so that the gesture is handled as it is on a
        // watch.
        WearHelper.isWatch = true;

        ApkConfig.getConfig().put("experienceSwapEnabled", true);
        secretGesture(scene);
        assertEquals("Experience Selector", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // The config map is changed in place, so the same scene view handles both gestures.
        ApkConfig.getConfig().put("experienceSwapEnabled", false);
        secretGesture(scene);
        assertTrue("exits", app.activity().isFinishing());
        AlarmManager alarms = (AlarmManager) app.activity().getSystemService(Context.ALARM_SERVICE);
        // No pending alarm means the exit scheduled no relaunch.
        assertNull("without restart", shadowOf(alarms).peekNextScheduledAlarm());
    }
}
