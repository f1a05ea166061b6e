/* Stand-in for the Samsung S Pen SDK (a stylus not here): hands the view's platform hover events to the listener. */
package com.samsung.spen.lib.input;

import android.view.MotionEvent;
import android.view.View;

import com.samsung.spensdk.applistener.SPenHoverListener;

/**
 * Routes the view's hover events and stylus button presses and releases to the listener, leaving
 * other generic motion unhandled.
 */
public class SPenEventLibrary {
    public void setSPenHoverListener(View view, final SPenHoverListener listener) {
        view.setOnHoverListener(new View.OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                return listener.onHover(v, event);
            }
        });
        view.setOnGenericMotionListener(new View.OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_BUTTON_PRESS)
                    listener.onHoverButtonDown(v, event);
                else if (event.getActionMasked() == MotionEvent.ACTION_BUTTON_RELEASE)
                    listener.onHoverButtonUp(v, event);
                else
                    return false;
                return true;
            }
        });
    }
}
