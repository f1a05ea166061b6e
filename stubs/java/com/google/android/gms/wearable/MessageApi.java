/* Stand-in for Google Play services (no Play services or paired watch here): the client never connects, so nothing is sent or received. */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

/** Listeners are taken, but no watch ever sends a message. */
public class MessageApi {
    public interface MessageListener {
        void onMessageReceived(MessageEvent event);
    }

    public void addListener(GoogleApiClient client, MessageListener listener) {
    }
}
