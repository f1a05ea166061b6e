/*
 * Collapses ActivityInfo screen-orientation requests into the coarse Configuration orientation,
 * using only the eight fixed landscape and portrait variants.
 */
package com.welvatro.demo.lib.utils;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

public class UIUtils {
    /**
     * Maps the four landscape screen orientations to landscape, the four portrait ones to
     * portrait, and everything else to undefined.
     */
    public static int basicOrientation(int orientation) {
        if ((orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                || (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
                || (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                || (orientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE))
            return Configuration.ORIENTATION_LANDSCAPE;
        if ((orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                || (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
                || (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                || (orientation == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT))
            return Configuration.ORIENTATION_PORTRAIT;
        // Any other value, such as SCREEN_ORIENTATION_SENSOR or SCREEN_ORIENTATION_UNSPECIFIED,
        // can end up in either orientation and so gives undefined.
        return Configuration.ORIENTATION_UNDEFINED;
    }
}
