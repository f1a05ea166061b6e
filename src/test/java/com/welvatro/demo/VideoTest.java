/*
 * Opens the video start screen and checks that the platform VideoView plays the package clip with
 * a poster and starts at 2000 ms. It then fires the completion and error callbacks and waits for
 * the text that each one's actions show.
 */
package com.welvatro.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    @Test
    public void platformVideoPlaysThePackageFileWithAPosterThenRunsOncompleteAndOnerror() throws Exception {
        AppRun app = AppRun.configured(AppRun.launcherIntent().putExtra("startScreen", "video"));
        assertTrue(app.runUntil(() -> app.find(VideoView.class) != null, 60000));
        VideoView video = app.find(VideoView.class);
        assertTrue(shadowOf(video).getVideoURIString().endsWith("_DEFAULT__clip.mp4"));
        // Under the shadow, a state of 0 or isPlaying counts as started.
        assertTrue("started", shadowOf(video).getCurrentVideoState() == 0 || video.isPlaying());
        assertNotNull("poster", video.getBackground());
        // 2000 ms is the loop's start point, where playback is placed.
        assertEquals("the loop starts at its start", 2000, video.getCurrentPosition());
        // A null player is passed because only the listener's actions are checked.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(app.runUntil(() -> app.onScreen("Played") != null, 5000));
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        assertTrue(app.runUntil(() -> app.onScreen("Failed") != null, 5000));
    }
}
