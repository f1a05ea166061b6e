package com.welvatro.demo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.welvatro.demo.lib.Scene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README), not part of the test run: starts MainTab against the CMX
 * stand-in, answers the first-run prompt with -Daccount (default demo), waits until a scene shows
 * or -Dtimeout ms (default 60000) pass, saves the window to target/start.png and prints the log.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppRun app = new AppRun(AppRun.launcherIntent());
        long timeout = Long.getLong("timeout", 60000);
        if (app.runUntil(() -> app.prompt() != null || scene(app.activity().getWindow().getDecorView()) != null, timeout)
                && app.prompt() != null)
            app.answerPrompt(System.getProperty("account", "demo"));
        boolean shown = app.runUntil(() -> scene(app.activity().getWindow().getDecorView()) != null, timeout);
        app.runUntil(() -> false, 2000);
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            System.out.println(item.tag + ": " + item.msg + (item.throwable == null ? "" : " " + item.throwable));
        View decor = app.activity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println((shown ? "Start scene shown" : "No scene shown") + "; window saved to " + png.getAbsolutePath());
    }

    static Scene scene(View v) {
        return (Scene) AppRun.first(v, w -> w instanceof Scene && w.isShown());
    }
}
