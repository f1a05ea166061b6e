/*
 * Deletes files and directory trees, either on the calling thread or on a new background thread.
 * deleteRecursive walks the tree depth-first, and deleteRecursiveAsync renames its target first
 * and then runs that walk on a worker thread. deletePrefixAsync removes matching top-level entries
 * of one directory in the background. No method reports success or failure to its caller.
 */
package com.welvatro.demo.lib.utils;

import com.welvatro.demo.lib.Config;
import com.welvatro.util.Log;

import java.io.File;
import java.util.regex.Pattern;

public class IOUtilsLib {

    private final static String TAG = "IOUtilsLib";

    public static void deleteRecursive(File f) {
        // Children are removed before their parent because File.delete fails on a non-empty
        // directory. listFiles returns null on an I/O error, which ends the recursion at that
        // node.
        File[] children = f.isDirectory() ? f.listFiles() : null;
        if (children != null)
            for (File child : children)
                deleteRecursive(child);

        if (Config.isDebugMode())
            Log.d(TAG, "Deleting " + f.getAbsolutePath());
        f.delete();
    }

    public static void deleteRecursiveAsync(File f) {
        /* Rename the file to a unique name first, then delete it in the background. */
        final File newName = new File(f.getAbsolutePath() + "-DELETE-"
                + System.currentTimeMillis());
        // If the rename fails, the original is deleted in place.
        final File target = f.renameTo(newName) ? newName : f;

        new Thread(new Runnable() {
            @Override
            public void run() {
                deleteRecursive(target);
            }
        }).start();
    }

    public static void deletePrefixAsync(final File dir, final Pattern prefix) {
        if (!dir.isDirectory()) {
            Log.w(TAG, dir + " is not a directory!");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only direct entries are visited. A matching directory that is not empty is not
                // deleted, because delete() is not recursive here.
                for (File f : dir.listFiles()) {
                    String name = f.getName();
                    if (name.toLowerCase().endsWith(".jar"))
                        continue;
                    // matches() needs the whole name to fit the pattern, so a prefix rule needs a
                    // trailing wildcard: "cache-.*" deletes "cache-1", but "cache-" alone would
                    // not.
                    if (prefix.matcher(name).matches()) {
                        if (Config.isDebugMode())
                            Log.d(TAG, "Deleting " + f.getAbsolutePath());
                        f.delete();
                    }
                }
            }
        }).start();
    }

}
