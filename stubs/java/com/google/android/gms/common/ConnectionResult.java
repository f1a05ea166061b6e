/* Stand-in for Google Play services (no Play services here): the client connects only to the paired watch that a setting names (Watch), none by default. */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int TIMEOUT = 14;
    public static final int SERVICE_UPDATING = 18;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorCode == SUCCESS ? null : "Google Play services missing";
    }
}
