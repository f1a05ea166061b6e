package com.welvatro.demo.lib;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SecretGestureListenerTest {
    final List<String> heard = new ArrayList<>();
    final SecretGestureListener listener = new SecretGestureListener(new SecretGestureListener.SecretGestureCompleteListener() {
        public void onSecretGestureComplete(boolean full) {
            heard.add(full ? "full" : "secret");
        }

        public void onCleanGestureComplete() {
            heard.add("clean");
        }

        public void onLongPressDetected() {
        }
    });
    long t = 10_000;

    void play(String gesture) {
        for (char c : gesture.toCharArray()) {
            t += c == ' ' ? 5000 : 500;
            MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0);
            if (c == 'L')
                listener.onLongPress(e);
            else if (c == 'T')
                listener.onSingleTapConfirmed(e);
        }
    }

    @Test
    public void passphrasesCleanGestureAndTimeout() {
        play("LTTTTTL");
        play("LTTTTTTTTTTL");
        play("LLL");
        play("LTTT TTL");
        play("LTTTL");
        assertEquals(List.of("secret", "full", "clean"), heard);
    }
}
