package com.welvatro.demo.lib;

import android.view.MotionEvent;

/**
 * Recognises the hidden gestures of a scene from its taps and long presses, each within
 * GESTURE_TIMEOUT_MS of the one before:
 * <ul>
 * <li>a long press, SHORT_PASSPHRASE_TAPS taps, a long press: the secret gesture;</li>
 * <li>a long press, FULL_PASSPHRASE_TAPS taps, a long press: the secret gesture with the full
 * passphrase;</li>
 * <li>CLEAN_GESTURE_PRESSES long presses with no tap between: the clean gesture.</li>
 * </ul>
 * Every long press is also reported on its own.
 */
public class SecretGestureListener {
    public interface SecretGestureCompleteListener {
        void onSecretGestureComplete(boolean fullPassphraseTyped);

        void onCleanGestureComplete();

        void onLongPressDetected();
    }

    static final long GESTURE_TIMEOUT_MS = 3000;
    static final int SHORT_PASSPHRASE_TAPS = 5;
    static final int FULL_PASSPHRASE_TAPS = 10;
    static final int CLEAN_GESTURE_PRESSES = 3;

    private final SecretGestureCompleteListener listener;
    private long lastEventTime;
    private int longPresses;
    private int taps;

    public SecretGestureListener(SecretGestureCompleteListener listener) {
        this.listener = listener;
    }

    public void onLongPress(MotionEvent e) {
        expireIfIdle(e);
        listener.onLongPressDetected();
        if (longPresses > 0 && taps == SHORT_PASSPHRASE_TAPS) {
            reset();
            listener.onSecretGestureComplete(false);
        } else if (longPresses > 0 && taps == FULL_PASSPHRASE_TAPS) {
            reset();
            listener.onSecretGestureComplete(true);
        } else {
            longPresses = taps == 0 ? longPresses + 1 : 1;
            taps = 0;
            if (longPresses == CLEAN_GESTURE_PRESSES) {
                reset();
                listener.onCleanGestureComplete();
            }
        }
    }

    public void onSingleTapConfirmed(MotionEvent e) {
        expireIfIdle(e);
        if (longPresses > 0)
            taps++;
    }

    private void expireIfIdle(MotionEvent e) {
        if (e.getEventTime() - lastEventTime > GESTURE_TIMEOUT_MS)
            reset();
        lastEventTime = e.getEventTime();
    }

    private void reset() {
        longPresses = 0;
        taps = 0;
    }
}
