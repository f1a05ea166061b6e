/*
 * Drives the audio screen under Robolectric. It gives a chime in the app's files folder and two
 * songs in the public Music folder fake durations, then launches on that screen. It plays the
 * chime, then starts a shuffle, stops it, and starts it again to see it finish.
 */
package com.welvatro.demo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    /**
     * ShadowMediaPlayer prepares a source only if it has media info for it; `ms` becomes the fake
     * duration in milliseconds and the 0 is the preparation delay.
     */
    static void song(String path, int ms) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    @Test
    public void playAudioThenShuffleTheMusicFolderAndStopIt() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The chime uses the "_DEFAULT__" prefix, which is how the DEFAULT package's files are
        // named in the files folder.
        song(new File(ctx.getFilesDir(), "_DEFAULT__chime.mp3").getAbsolutePath(), 300);
        File music = Environment.getExternalStoragePublicDirectory("Music");
        music.mkdirs();
        for (String name : new String[] {"a.mp3", "b.mp3"}) {
            File f = new File(music, name);
            f.createNewFile();
            song(f.getAbsolutePath(), 400);
        }
        AppRun app = AppRun.configured(AppRun.launcherIntent().putExtra("startScreen", "audio"));
        assertTrue(app.runUntil(() -> app.onScreen("Chime") != null, 60000));
        app.tap(app.onScreen("Chime"));
        assertTrue("play_audio completes", app.runUntil(() -> app.onScreen("Chimed") != null, 10000));
        app.tap(app.onScreen("Shuffle"));
        app.tap(app.onScreen("Stop"));
        // The two songs last 400 + 400 = 800 ms, well inside this 2000 ms wait, so the shuffle can
        // only stay undone here if Stop really halted it.
        assertFalse("stopped before the end", app.runUntil(() -> app.onScreen("Shuffle done") != null, 2000));
        app.tap(app.onScreen("Shuffle"));
        assertTrue("both songs played", app.runUntil(() -> app.onScreen("Shuffle done") != null, 10000));
    }
}
