/* Stand-in for Google Play services (no Play services or paired watch here): the client never connects, so nothing is sent or received. */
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
