package com.welvatro.demo.lib;

import com.welvatro.util.Log;

/**
 * Reads Android system properties.
 */
public class SysProps {
    /** @return the property's value, or "" when it is unset or can't be read. */
    public static String get(String key) {
        try {
            return (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class).invoke(null, key);
        } catch (Exception e) {
            Log.e("SysProps", "Can't read " + key, e);
            return "";
        }
    }
}
