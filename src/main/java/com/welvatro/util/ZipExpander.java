package com.welvatro.util;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks zip archives: the content packages shipped in the app's assets (packages/*.zip, each
 * holding files as they lie in the app's files folder), the libs a package delivers, and the zip
 * files of a package.
 */
public class ZipExpander {
    private static final String LOG_ID = "ZipExpander";
    private static final String RESIDENT_DIR = "packages";

    public static int countPackages(Activity activity) {
        return residentPackages(activity).length;
    }

    public static void expandPackages(Activity activity) throws IOException {
        for (String zip : residentPackages(activity)) {
            Log.i(LOG_ID, "expandPackages(): " + zip);
            expandZip(activity.getAssets().open(RESIDENT_DIR + "/" + zip), activity.getFilesDir());
        }
    }

    /**
     * Unpacks the entries of the archive, a file named as it lies in the files folder, into that
     * folder, each name given the prefix.
     */
    public static void expandLibs(Context ctx, String archive, String prefix) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(new File(ctx.getFilesDir(), archive))))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                if (!entry.isDirectory())
                    copy(zin, new File(ctx.getFilesDir(), prefix + new File(entry.getName()).getName()));
            }
        }
    }

    /** Unpacks every entry of the zip into dir, keeping its path; the stream is closed. */
    public static void expandZip(InputStream in, File dir) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                if (entry.isDirectory())
                    out.mkdirs();
                else
                    copy(zin, out);
            }
        }
    }

    private static String[] residentPackages(Context ctx) {
        try {
            String[] zips = ctx.getAssets().list(RESIDENT_DIR);
            return zips == null ? new String[0] : zips;
        } catch (IOException e) {
            return new String[0];
        }
    }

    private static void copy(InputStream in, File out) throws IOException {
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            IOUtils.copy(in, os);
        }
    }
}
