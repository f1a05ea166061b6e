/*
 * Turns rotation-vector sensor readings into one of four screen orientations and passes each new
 * one to setRequestedOrientationTo(), which subclasses implement. startListening() and
 * stopListening() register and unregister this listener with SensorManager, guarded by
 * listeningToRotation. onSensorChanged() passes the first four rotation-vector values to
 * onRotationChange(), which converts them to pitch and roll in degrees and classifies them.
 * previousOrientation suppresses repeats, so only changes are reported.
 */
package com.welvatro.demo.lib.wear;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.welvatro.util.Log;

public abstract class OrientationListener implements SensorEventListener {

    private static final String LOG_ID = "OrientationListener";
    private static final int SENSOR_DELAY = SensorManager.SENSOR_DELAY_NORMAL;
    /**
     * Converts radians to degrees with the sign flipped; for example, 1.5 rad becomes -85.5.
     */
    private static final int RADS_TO_DEGS = -57;
    /**
     * The value -1 means no orientation has been reported yet, so the first recognised one always
     * fires.
     */
    protected int previousOrientation = -1;
    protected Context ctx;
    protected Sensor rotationVectorSensor;
    protected boolean listeningToRotation = false;

    public OrientationListener(Context ctx) {
        this.ctx = ctx.getApplicationContext();
    }

    /**
     * Calling this again is a no-op. The flag is set only when registration succeeded.
     */
    public void startListening() {
        if (listeningToRotation)
            return;

        try {
            SensorManager mSensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
            rotationVectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            // If the device has no rotation-vector sensor, registration fails or throws, the flag
            // stays false, and a later call can try again.
            listeningToRotation = mSensorManager.registerListener(this, rotationVectorSensor, SENSOR_DELAY);
            Log.i(LOG_ID, "Listening to device orientation: " + listeningToRotation);
        } catch (Exception e) {
            Log.e(LOG_ID, "Rotation hardware? What hardware?", e);
        }
    }

    public void stopListening() {
        if (!listeningToRotation)
            return;

        try {
            SensorManager mSensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
            mSensorManager.unregisterListener(this);
            // The flag is cleared only after unregistering succeeds, so an exception leaves it
            // true.
            listeningToRotation = false;
            Log.i(LOG_ID, "Stopped listening to device orientation.");
        } catch (Exception e) {
            Log.e(LOG_ID, "Rotation hardware? What hardware?", e);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            // Readings from other sensors, or with four or fewer values, are ignored. Only the
            // first four values are kept for the matrix conversion.
            if (event.sensor == rotationVectorSensor && event.values.length > 4) {
                float[] truncatedRotationVector = new float[4];
                System.arraycopy(event.values, 0, truncatedRotationVector, 0, 4);
                onRotationChange(truncatedRotationVector);
            }
        } catch (Exception e) {
            Log.e(LOG_ID, "Couldn't read rotation sensor!", e);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (sensor == rotationVectorSensor)
            Log.d(LOG_ID, "Sensor accuracy: " + accuracy);
    }

    protected void onRotationChange(float[] rotationVector) {

        float[] rotationMatrix = new float[9];
        float[] adjustedRotationMatrix = new float[9];
        SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);

        /*
        Remap to camera's point-of-view
        This values are based on the natural orientation of the device,
        which in most cases is portrait.
        X is positive and tangential to the ground at the device's current location and roughly
        points East.
        Y is positive and tangential to the ground at the device's current location and roughly
        points North.
        Z points towards the sky and is perpendicular to the ground.
         */
        SensorManager.remapCoordinateSystem(
                rotationMatrix,
                SensorManager.AXIS_X,
                SensorManager.AXIS_Z,
                adjustedRotationMatrix);

        float[] orientationAngles = new float[3];

        // getOrientation fills azimuth, pitch and roll in radians, and azimuth is not used.
        SensorManager.getOrientation(adjustedRotationMatrix, orientationAngles);
        // Convert to degrees
        float pitch = orientationAngles[1] * RADS_TO_DEGS;
        float roll = orientationAngles[2] * RADS_TO_DEGS;

        int orientation;
        // A pitch within 10 degrees of either -90 or 90 overrides roll and yields no orientation.
        boolean flatOnItsSide = (pitch >= -100F && pitch <= -80F) || (pitch >= 80F && pitch <= 100F);
        // Roll bands: within 10 of zero is portrait, -110 to -80 is reverse landscape, 80 to 100
        // is landscape, and beyond 170 either way is reverse portrait. For example, a roll of
        // -1.57 rad becomes 89.49 degrees, which is landscape. A roll between bands gives -1.
        if (flatOnItsSide)
            orientation = -1;
        else if (roll >= -10F && roll <= 10F)
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        else if (roll <= -80F && roll >= -110F)
            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        else if (roll >= 80F && roll <= 100F)
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        else if (roll >= 170F || roll <= -170F) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        } else
            orientation = -1;

        // Results of -1 are dropped, leaving the last reported orientation in place, and an
        // unchanged orientation is not reported twice.
        if (orientation != -1 && previousOrientation != orientation) {
            setRequestedOrientationTo(orientation);
            previousOrientation = orientation;
        }
    }

    protected abstract void setRequestedOrientationTo(int orientation);
}
