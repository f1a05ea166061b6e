/*
 * Finds resource IDs in the app's R class by field name through reflection, and reads a string
 * resource by name with a fallback.
 */
package com.welvatro.util;

import android.content.res.Resources;

import com.welvatro.demo.R;

/**
 * The host app's resources, looked up by name.
 */
public class ResourceProxy {
    public static int getStringRes(String name) throws NoSuchFieldException, IllegalAccessException {
        return R.string.class.getField(name).getInt(null);
    }

    public static int getBooleanRes(String name) throws NoSuchFieldException, IllegalAccessException {
        return R.bool.class.getField(name).getInt(null);
    }

    public static String getStringRes(Resources res, String name, String defaultValue) {
        try {
            return res.getString(getStringRes(name));
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
