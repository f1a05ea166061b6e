/* Stand-in for the Samsung S Pen SDK (a stylus not here): hands the view's platform hover events to the listener. */
package com.samsung.spensdk.applistener;

import android.view.MotionEvent;
import android.view.View;

public interface SPenHoverListener {
    boolean onHover(View view, MotionEvent event);

    void onHoverButtonDown(View view, MotionEvent event);

    void onHoverButtonUp(View view, MotionEvent event);
}
