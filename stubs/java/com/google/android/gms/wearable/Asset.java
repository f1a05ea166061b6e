/* Stand-in for Google Play services (no Play services here): the client connects only to the paired watch that a setting names (Watch), none by default. */
package com.google.android.gms.wearable;

public class Asset {
    private final byte[] data;

    private Asset(byte[] data) {
        this.data = data;
    }

    public static Asset createFromBytes(byte[] data) {
        return new Asset(data);
    }
}
