/*
 * A Notification subclass that adds one integer charm mode to the standard fields. Every
 * constructor only forwards to the matching Notification constructor, so charmMode starts at 0,
 * equal to CHARM_OFF, including when the object is built from a Parcel.
 */
package com.htc.wrap.charm.android.app;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

public class HtcWrapNotification extends Notification {
    public static final int CHARM_OFF = 0;
    public static final int CHARM_INCOMING_CALL = 6;
    public static final int CHARM_MISSED_CALL = 7;

    /**
     * Bit to be bitwise-ored into the {@link #flags} field to show charm information.
     */
    public static final int FLAG_SHOW_CHARMS = 0x02000000;

    private int charmMode;

    public HtcWrapNotification() {
    }

    public HtcWrapNotification(Parcel p) {
        super(p);
    }

    public HtcWrapNotification(int icon, CharSequence tickerText, long when) {
        super(icon, tickerText, when);
    }

    public HtcWrapNotification(Context context, int icon, CharSequence tickerText, long when,
            CharSequence contentTitle, CharSequence contentText, Intent contentIntent) {
        super(context, icon, tickerText, when, contentTitle, contentText, contentIntent);
    }

    /**
     * Stores any int as given, with no check against the CHARM_ constants. It does not touch
     * flags, so FLAG_SHOW_CHARMS must be ored in separately.
     */
    public void setCharmMode(int mode) {
        charmMode = mode;
    }

    public int getCharmMode() {
        return charmMode;
    }
}
