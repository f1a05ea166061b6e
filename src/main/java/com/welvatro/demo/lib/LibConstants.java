/*
 * Shared constants: a default base URL, the background notification channel and id, a broadcast
 * action name and preference keys.
 */
package com.welvatro.demo.lib;

public class LibConstants {
    public static final String DEFAULT_CMX_BASE_URL  = "https://cmx.example/platform/";

    public static final String NOTIF_BG_CHANNEL_ID  = "bg";
    /**
     * IdleServiceImpl posts its foreground notification under this id.
     */
    public static final int    NOTIF_BG_IDLE_SERVICE = -512309872;

    public static final String ACTION_PACKAGE_URL_CHANGED    = "io.ismconnect.demo.PACKAGE_URL_CHANGED";

    public static final String PREFS_CMX_STEM_URL       = "cmx_stem_url";
    public static final String PREFS_NAME_CONFIG        = "app_config";
}
