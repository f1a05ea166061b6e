package com.welvatro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void timeSyncTakesTheServerTimeAtTheMiddleOfTheRequest() {
        long now = System.currentTimeMillis();
        TimeSync.adjustError(now - 200, now + 60_000, now);
        long corrected = TimeSync.currentTimeMillis() - System.currentTimeMillis();
        assertTrue(Math.abs(corrected - 60_100) < 1000);
        TimeSync.setContext(ctx);
        TimeSync.adjustError(now, now, now);
        assertTrue(Math.abs(TimeSync.currentTimeMillis() - System.currentTimeMillis()) < 1000);
    }

    @Test
    public void persistenceKeepsETagsAcrossInitUntilUpgrade() {
        Persistence.init(ctx);
        Persistence.putETag("manifest_A", "manifest.json", 5L, "\"e1\"");
        Persistence.putETag("http://h/config.json", "config.json", 0, "");
        Persistence.init(ctx);
        assertEquals("\"e1\"", Persistence.getETag("manifest_A"));
        assertNull(Persistence.getETag("http://h/config.json"));
        assertNull(Persistence.getETag("unknown"));
        Persistence.onUpgrade(ctx);
        assertNull(Persistence.getETag("manifest_A"));
    }

    @Test
    public void zipExpanderUnpacksEntriesWithTheirFolders() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("a.txt"));
            zip.write("one".getBytes());
            zip.putNextEntry(new ZipEntry("sub/b.txt"));
            zip.write("two".getBytes());
        }
        File dir = new File(ctx.getFilesDir(), "unzipped");
        ZipExpander.expandZip(new ByteArrayInputStream(bytes.toByteArray()), dir);
        assertEquals("one", new String(Files.readAllBytes(new File(dir, "a.txt").toPath())));
        assertEquals("two", new String(Files.readAllBytes(new File(dir, "sub/b.txt").toPath())));
    }
}
