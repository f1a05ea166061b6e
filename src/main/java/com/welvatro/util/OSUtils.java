/*
 * Parses an HTML string into styled text using legacy-mode rules.
 */
package com.welvatro.util;

import android.text.Html;

public class OSUtils {
    public static CharSequence fromHtml(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }
}
