/*
 * Small stream helpers: copying a stream to its end, reading one as UTF-8 text, closing without
 * throwing, and Java serialization to bytes.
 */
package com.welvatro.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

public class IOUtils {
    public static String readStreamToString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        // Decoding waits until the whole stream is copied, so a multi-byte character split across
        // two 8192-byte reads still decodes whole. in is left open.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Copies what is left of in to out; neither is closed. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1)
            out.write(buf, 0, n);
    }

    /**
     * Only IOException is swallowed; a runtime exception from close still propagates.
     */
    public static void closeSilently(Closeable c) {
        try {
            if (c != null)
                c.close();
        } catch (IOException ignore) {
        }
    }

    /** @return the object's serialized form, or null when it is null or can't be serialized. */
    public static byte[] serializeToByteArray(Serializable obj) {
        if (obj == null)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(obj);
        } catch (IOException e) {
            return null;
        }
        // Read only after the try block has closed oos, which flushes its buffered data into out.
        // Read inside the block, the bytes could be incomplete.
        return out.toByteArray();
    }
}
