/*
 * Turns sensor readings into a single pick-up signal. Each event compares the new z value with the
 * previous one and calls the registered OnMotionListener with (0, 0, -1) when z drops far enough.
 * The last x, y and z are kept between events, and a listener has to be set before events arrive.
 */
package com.welvatro.demo.lib;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.welvatro.util.Log;

public class MotionEventListener implements SensorEventListener {
	private static final String LOG_ID = "MotionEventListener";

	private static final int MIN_FORCE = 50;
	private static final int MIN_DIRECTION_CHANGE = 3;
	private static final int MAX_PAUSE_BETHWEEN_DIRECTION_CHANGE = 200;
	private static final int MAX_TOTAL_DURATION_OF_SHAKE = 400;

	private long mFirstDirectionChangeTime = 0;
	private int mDirectionChangeCount = 0;
	private long mLastDirectionChangeTime;
	private float lastX = 0;
	private float lastY = 0;
	private float lastZ = 0;

	private OnMotionListener mMotionListener;

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];

		// a drop in z acceleration of more than 1 between readings counts as a pick-up
		if (z - lastZ < -MIN_FORCE/50) {
			Log.i(LOG_ID, "PICK UP");
			mMotionListener.onMotion(0, 0, -1);
		} 

		lastX=x;
		lastY=y;
		lastZ=z;
	}

	/**
	 * Returns all counters and stored readings to their initial zeros.
	 */
	private void resetMotionParameters() {
		mFirstDirectionChangeTime = 0;
		mDirectionChangeCount = 0;
		mLastDirectionChangeTime = 0;
		lastX = 0;
		lastY = 0;
		lastZ = 0;

	}

	public void setOnMotionListener(OnMotionListener listener) {
		mMotionListener = listener;
	}

	public interface OnMotionListener {
		void onMotion(int x, int y, int z);
	}
}
