/* Stand-in for Google Play services (no Play services or paired watch here): the client never connects, so nothing is sent or received. */
package com.google.android.gms.common.api;

public class Status {
    public static final Status FAILED = new Status();

    public boolean isSuccess() {
        return false;
    }
}
