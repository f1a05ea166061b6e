/* Stand-in for Google Play services (no Play services or paired watch here): the client never connects, so nothing is sent or received. */
package com.google.android.gms.wearable;

public interface Node {
    String getId();

    String getDisplayName();

    boolean isNearby();
}
