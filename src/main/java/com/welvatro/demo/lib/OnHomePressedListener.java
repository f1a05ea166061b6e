/*
 * Callback for home and recent-apps key presses, one method each.
 */
package com.welvatro.demo.lib;

public interface OnHomePressedListener {
    void onHomePressed();

    void onRecentAppsPressed();
}
