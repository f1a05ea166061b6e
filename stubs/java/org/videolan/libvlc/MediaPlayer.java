/* Stand-in for LibVLC, a native video renderer that is not available here: no CPU is reported compatible, and a player only reports an error. */
package org.videolan.libvlc;

import android.view.SurfaceView;

/**
 * Keeps only the event listener and a released flag: time, length and state always read 0, and
 * media, seeking, pause, stop and video output are ignored, unlike LibVLC's real player.
 */
public class MediaPlayer {
    public static class Event {
        public static final int EndReached = 265;
        public static final int EncounteredError = 266;

        public final int type;

        public Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private EventListener listener;
    private boolean released;

    public MediaPlayer(LibVLC libVLC) {
    }

    public IVLCVout getVLCVout() {
        return new IVLCVout() {
            public void setVideoView(SurfaceView view) {
            }

            public void addCallback(Callback callback) {
            }

            public void removeCallback(Callback callback) {
            }

            public void attachViews() {
            }

            public void detachViews() {
            }
        };
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public boolean isReleased() {
        return released;
    }

    public int getPlayerState() {
        return 0;
    }

    public long getTime() {
        return 0;
    }

    public long getLength() {
        return 0;
    }

    public void setMedia(Media media) {
    }

    public void setTime(long time) {
    }

    /** There is no renderer: playing reports an error. */
    public void play() {
        if (listener != null)
            listener.onEvent(new Event(Event.EncounteredError));
    }

    public void pause() {
    }

    public void stop() {
    }

    public void release() {
        released = true;
    }

    public void setPosition(float position) {
    }
}
