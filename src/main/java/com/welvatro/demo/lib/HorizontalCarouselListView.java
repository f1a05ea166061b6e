package com.welvatro.demo.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A horizontal row of the adapter's views that scrolls itself: autoscrollDelay ms after it is
 * shown or last touched, it moves one pixel every autoscrollPeriod ms, and starts over at the end.
 */
public class HorizontalCarouselListView extends HorizontalScrollView {
    private final LinearLayout row;
    private int autoscrollPeriod = 25;
    private int autoscrollDelay = 3000;

    private final Runnable autoscroll = new Runnable() {
        @Override
        public void run() {
            if (getScrollX() >= row.getWidth() - getWidth())
                scrollTo(0, 0);
            else
                scrollBy(1, 0);
            postDelayed(this, autoscrollPeriod);
        }
    };

    public HorizontalCarouselListView(Context context) {
        super(context);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row);
    }

    public void setPadding(int padding) {
        setPadding(padding, padding, padding, padding);
    }

    public void setAutoscrollPeriod(int periodMs) {
        autoscrollPeriod = periodMs;
    }

    public void setAutoscrollDelay(int delayMs) {
        autoscrollDelay = delayMs;
    }

    /** Shows each view of the adapter; an item without a view is left out. */
    public void setAdapter(BaseAdapter adapter) {
        row.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            View v = adapter.getView(i, null, row);
            if (v != null)
                row.addView(v);
        }
    }

    private void restartAutoscroll() {
        removeCallbacks(autoscroll);
        postDelayed(autoscroll, autoscrollDelay);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        restartAutoscroll();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(autoscroll);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        restartAutoscroll();
        return super.onTouchEvent(ev);
    }
}
