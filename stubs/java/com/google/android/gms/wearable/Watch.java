/* Stand-in for Google Play services (no Play services or paired watch here): the paired watch, none unless a setting names one. */
package com.google.android.gms.wearable;

import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The watch paired with this phone when the system property gms.wear.watch gives its node id;
 * by default there is none. It keeps what the phone sends it as "path payload", and sends
 * messages to the phone's listeners.
 */
public class Watch implements Node {
    public static final Watch PAIRED = System.getProperty("gms.wear.watch") == null ? null : new Watch(System.getProperty("gms.wear.watch"));

    public final List<String> received = new CopyOnWriteArrayList<>();
    private final String id;

    private Watch(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return "Watch " + id;
    }

    public boolean isNearby() {
        return true;
    }

    void receive(String path, byte[] data) {
        received.add(path + " " + new String(data, StandardCharsets.UTF_8));
    }

    /** Sends a message to the phone's message listeners, on its main thread. */
    public void send(final String path, final byte[] data) {
        final MessageEvent event = new MessageEvent() {
            public String getSourceNodeId() {
                return id;
            }

            public String getPath() {
                return path;
            }

            public byte[] getData() {
                return data;
            }
        };
        for (final MessageApi.MessageListener listener : MessageApi.listeners)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    listener.onMessageReceived(event);
                }
            });
    }
}
