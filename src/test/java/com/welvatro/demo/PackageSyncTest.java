/*
 * With the "season" var set to "spring", the package map must pick the SPRING package. Its
 * flowers.zip is already 100 bytes into a partial download. The app must resume it with a Range
 * request answered 206, show a progress dialog, unpack it and show an image from it.
 */
package com.welvatro.demo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PackageSyncTest {
    @Test
    public void packageMapPicksTheActivePackageWhosePartialZipResumesAndUnpacksBehindTheProgressDialog() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("vars", Context.MODE_PRIVATE).edit().putString("season", "spring").commit();
        byte[] zip = Files.readAllBytes(new File("stubs/cmx/content/packages/SPRING/flowers.zip").toPath());
        // Only the first 100 bytes go under the "._" partial name, so the resume must ask for
        // "bytes=100-".
        Files.write(new File(ctx.getFilesDir(), "._" + "_SPRING__flowers.zip").toPath(), Arrays.copyOf(zip, 100));
        long mark = AppRun.postsMark();

        AppRun app = AppRun.configured(AppRun.launcherIntent());
        assertTrue("the active package's scene", app.runUntil(() -> app.onScreen("Spring sale") != null, 60000));
        assertTrue("resumed with Range", AppRun.postsSince(mark).matches("(?s).*flowers.zip\",\"status\":206.*\"Range\":\"bytes=100-\".*"));
        boolean progress = false;
        for (Dialog d : ShadowDialog.getShownDialogs())
            progress |= d instanceof ProgressDialog;
        assertTrue("progress dialog", progress);
        // A drawable on the ImageView shows the image was loaded from the unpacked zip.
        ImageView flower = app.find(ImageView.class);
        assertNotNull("image from the unpacked zip", flower.getDrawable());
    }
}
