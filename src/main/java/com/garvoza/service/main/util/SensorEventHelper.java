/*
 * Rotates a map marker to follow the compass heading. The heading is computed from rotation-vector
 * readings and corrected for how the screen is turned. Updates are dropped when they come less
 * than 100 ms after the last accepted one, or when they differ from the current angle by under 3
 * degrees, measured the short way round the circle. The caller registers and unregisters the
 * listener and may set or replace the marker at any time.
 */
package com.garvoza.service.main.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.amap.api.maps.model.Marker;

/**
 * Turns the given map marker with the device heading, read from the rotation sensors. The
 * marker turns only when the heading changed by a few degrees, at most every 100 ms.
 */
public class SensorEventHelper implements SensorEventListener {

    /**
     * Milliseconds, counted from the last accepted update rather than the last sensor event.
     */
    private static final long MIN_INTERVAL = 100;
    /**
     * Degrees.
     */
    private static final float MIN_CHANGE = 3f;

    private final Context context;
    private final SensorManager sensorManager;
    private final Sensor rotationSensor;
    private final float[] rotationMatrix = new float[9];
    private final float[] orientation = new float[3];

    private Marker marker;
    /**
     * The last applied heading, from 0 up to but not including 360. It starts at 0, so a first
     * reading within 3 degrees of north is ignored.
     */
    private float angle;
    /**
     * Moves only when an update is accepted, so rejected small changes do not restart the 100 ms
     * wait.
     */
    private long lastTime;

    public SensorEventHelper(Context context) {
        this.context = context;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Null when the device has no rotation-vector sensor; registering then does nothing and
        // the marker never turns.
        rotationSensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    public void registerSensorListener() {
        if (sensorManager != null && rotationSensor != null) {
            // Sensor events arrive at the UI rate; the time and angle checks thin them further.
            sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void unRegisterSensorListener() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR) {
            return;
        }
        long now = System.currentTimeMillis();
        // For example, an event 60 ms after the last accepted one is dropped before any matrix
        // work.
        if (now - lastTime < MIN_INTERVAL) {
            return;
        }
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
        SensorManager.getOrientation(rotationMatrix, orientation);
        // orientation[0] is the azimuth in radians from -π to π, so this gives -180 to 180
        // degrees.
        float heading = (float) Math.toDegrees(orientation[0]);
        // Adding 360 before the modulo keeps the result non-negative. For example, an azimuth of
        // -30 degrees with a 90-degree screen turn gives (-30 + 90 + 360) % 360 = 60.
        heading = (heading + getScreenRotationOffset() + 360f) % 360f;
        float diff = Math.abs(heading - angle);
        // Takes the shorter arc, so going from 359 to 1 counts as 2 degrees and is skipped.
        if (Math.min(diff, 360f - diff) < MIN_CHANGE) {
            return;
        }
        lastTime = now;
        angle = heading;
        // The heading is still recorded when no marker is set, so a marker added later turns on
        // the next large enough change.
        if (marker != null) {
            // The marker's rotation runs counter-clockwise, the heading clockwise.
            marker.setRotateAngle(360f - angle);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Degrees the screen is turned from its natural orientation.
     */
    private int getScreenRotationOffset() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return 0;
        }
        Display display = windowManager.getDefaultDisplay();
        // Screen rotation picks the offset that is added to the sensor heading.
        switch (display.getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                // This is 270 degrees minus a full turn; the +360 and modulo in onSensorChanged
                // bring it into range.
                return -90;
            default:
                return 0;
        }
    }
}
