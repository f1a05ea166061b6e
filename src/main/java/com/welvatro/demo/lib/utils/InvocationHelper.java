/*
 * Works out which screen an app package should open on. getStartScreen pulls a requested screen
 * name from an Intent. decideStartScreen checks that name against the package's scene definitions
 * and otherwise falls back to the package config's boot_screen, or to "main". Both methods are
 * static and keep no state.
 */
package com.welvatro.demo.lib.utils;

import android.content.Intent;
import android.net.Uri;

import com.welvatro.demo.lib.PackageContainer;
import com.welvatro.util.Log;

import java.util.Collections;
import java.util.List;

public class InvocationHelper {

    private final static String LOG_ID = "InvocationHelper";
    private static final String BOOT_SCREEN_FALLBACK = "main";

    public static String getStartScreen(Intent invocationIntent) {
        String result = null;

        if (invocationIntent != null) {
            String screenName = null;
            List<String> sceneNames = Collections.emptyList();
            Uri invocationUri = invocationIntent.getData();

            // The startScreen extra takes priority, and the URI is consulted only when that extra
            // is absent.
            result = invocationIntent.getStringExtra(INTENT_EXTRA_START_SCREEN);

            if (result == null && invocationUri != null) {
                if ("app.vendor-two.example".equals(invocationUri.getHost()) ||
                        "app.vendor-one.example".equals(invocationUri.getHost())) {
                    List<String> pathSegments = invocationUri.getPathSegments();

                    if (pathSegments.size() > 1) {
                        screenName = pathSegments.get(0);
                        sceneNames = pathSegments.subList(1, pathSegments.size());
                        if (screenName.equals("screen")) {
                            result = pathSegments.get(0);
                        }
                    }
                }

                if ("ism-demo".equals(invocationUri.getScheme())) {
                    screenName = invocationUri.getHost();
                    sceneNames = invocationUri.getPathSegments();
                }

                // This rule is shared by both URI forms: the first scene after a "screen" name
                // becomes the result, so the example above yields "settings". Any other screen
                // name leaves the result null.
                if ("screen".equals(screenName) && sceneNames.size() > 0) {
                    result = sceneNames.get(0);
                }
            }
        }

        // A null intent, or one with no usable extra or URI, returns null without logging.
        if (result != null) {
            Log.i(LOG_ID, "--- intent start screen: " + result);
        }

        return result;
    }
    /**
     * This is the extra key that getStartScreen reads before looking at any URI data.
     */
    private static final String INTENT_EXTRA_START_SCREEN = "startScreen";

    public static String decideStartScreen(PackageContainer appPackage, String startScreen) {
        String screenToLaunch = null;

        // startScreen is looked up as a one-element path even when it is null.
        boolean requestedScreenExists =
                appPackage.getSceneDefinition(Collections.singletonList(startScreen)) != null;

        if (!requestedScreenExists) {
            Log.w(LOG_ID, "Requested start screen " + startScreen + " is not valid, ignoring!");
        }

        if (requestedScreenExists && startScreen != null) {
            screenToLaunch = startScreen;
        } else {
            if (appPackage.getConfig() == null) {
                // Null config on non-null package. this is unexpected, but not a crash.
                Log.e(LOG_ID, "Package has null config. This can happen if it was marked as ready by the downloader but it isn't actually ready.", new NullPointerException());
                return BOOT_SCREEN_FALLBACK;
            }

            // optString returns the config's boot_screen value, or "main" when the key is absent.
            // For example, a config holding boot_screen "home" turns an unknown request into
            // "home".
            screenToLaunch = appPackage.getConfig().optString("boot_screen", BOOT_SCREEN_FALLBACK);

        }
        return screenToLaunch;
    }
}
