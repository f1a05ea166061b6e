/* Stand-in for Google Play services (no Play services here): the client connects only to the paired watch that a setting names (Watch), none by default. */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Listeners get what the paired watch sends. */
public class MessageApi {
    static final List<MessageListener> listeners = new CopyOnWriteArrayList<>();

    public interface MessageListener {
        void onMessageReceived(MessageEvent event);
    }

    /** Takes effect on a connected client only; this stand-in's clients connect at once or never. */
    public void addListener(GoogleApiClient client, MessageListener listener) {
        if (client.isConnected())
            listeners.add(listener);
    }
}
