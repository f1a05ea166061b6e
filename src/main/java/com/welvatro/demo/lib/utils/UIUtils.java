package com.welvatro.demo.lib.utils;

public class UIUtils {
    /**
     * Maps four input codes to 2, four others to 1, and everything else to 0.
     */
    public static int basicOrientation(int orientation) {
        if ((orientation == 0) || (orientation == 8) || (orientation == 6) ||
                (orientation == 11))
            return 2;
        if ((orientation == 1) || (orientation == 9) || (orientation == 7) || (orientation == 12))
            return 1;
        return 0;
    }
}
