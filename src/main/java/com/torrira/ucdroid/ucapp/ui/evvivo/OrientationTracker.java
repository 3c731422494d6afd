/*
 * Turns accelerometer and magnetometer readings into one of four coarse orientation states,
 * numbered 0 to 3, and tells an OrientationListener whenever the state changes. start registers
 * one inner listener for both sensors at UI rate, and stop unregisters it. Each sensor event
 * stores the latest reading of its sensor. Once both readings exist, the event builds a rotation
 * matrix, takes pitch and roll in whole degrees, and picks the new state. The state sits in the
 * outer field that getOrientationState reads, and the listener is called only when it is non-null.
 */
package com.torrira.ucdroid.ucapp.ui.evvivo;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Tracks changes in the device's orientation
 */

public class OrientationTracker {

    /**
     * Starts at 0 and changes only after a rotation matrix has been computed.
     */
    private int orientationState = 0;

    /**
     * Current orientation state
     */
    public int getOrientationState() {
        return orientationState;
    }

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // no-op
        }

        // Scratch array reused by every toDegrees call, so converting an angle allocates nothing.
        private float[] temp = new float[1];
        private float pitch = 0;
        private float roll = 0;
        private float[] accelerometerValues = null;
        private float[] magneticValues = null;

        // Rounds the converted angle to a whole number of degrees, so 0.5236 rad becomes 30.0; the
        // arithmetic on the return line leaves that value unchanged.
        private float toDegrees(float rad, float[] temp) {
            temp[0] = Math.round(Math.toDegrees(rad));
            return (0 + temp[0]) / 1;
        }

        //maps pitch and roll to one of four orientation states
        private int computeState() {
            // Hysteresis: while the state is 0 or 1 and roll stays strictly between -30 and 30,
            // only the sign of pitch matters, even when pitch is small. For example, state 1 with
            // pitch -5 and roll 20 gives 0.
            if (((orientationState == 0) || (orientationState == 1)) && (roll > -30 && roll < 30)) {
                if (pitch > 0) {
                    return 1;
                } else {
                    return 0;
                }
            }

            // Otherwise pitch of at least 30 degrees either way picks 1 or 0 by its sign, and
            // smaller pitch lets roll decide. For example, state 2 with pitch 10 and roll 45 gives
            // 3.
            if (Math.abs(pitch) >= 30) {
                if (pitch > 0) {
                    return 1;
                } else {
                    return 0;
                }
            } else {
                if (roll > 0) {
                    return 3;
                } else {
                    return 2;
                }
            }
        }

        /**
         * @param event sensor event data
         */
        @Override
        public void onSensorChanged(SensorEvent event) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_MAGNETIC_FIELD:
                    // The readings are copied so the latest value of each sensor is kept until the
                    // next event from that same sensor.
                    magneticValues = event.values.clone();
                    break;
                case Sensor.TYPE_ACCELEROMETER:
                    accelerometerValues = event.values.clone();
                    break;
                default:
                    // Events from any other sensor type leave the angles and the state untouched.
                    return;
            }

            //check null
            if (accelerometerValues == null || magneticValues == null) {
                // No state is computed until each sensor has reported at least once.
                return;
            }

            float[] R = new float[9];
            float[] I = new float[9];
            // getRotationMatrix returns false when it cannot build the matrix; the state then
            // stays as it was for this event.
            boolean matrixReady = SensorManager.getRotationMatrix(R, I, accelerometerValues,
                    magneticValues);
            if (matrixReady) {
                float[] values = new float[3];
                // getOrientation fills azimuth, pitch and roll in radians at indices 0, 1 and 2;
                // only pitch and roll are used.
                SensorManager.getOrientation(R, values);
                pitch = toDegrees(values[1], temp);
                roll = toDegrees(values[2], temp);
                int oldState = orientationState;
                orientationState = computeState();
                if (listener != null) {
                    // Listeners see only real transitions, with the previous state first.
                    if (oldState != orientationState) {
                        listener.onOrientationStateChanged(oldState, orientationState);
                    }
                }
            }
        }
    };

    private SensorManager sensorManager;

    private OrientationListener listener;

    /**
     * @param ctx context required for system service invocation
     */
    public OrientationTracker(Context ctx) {
        this.sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Listener for orientation events
     */
    public interface OrientationListener {

        /**
         * @param oldState prev orientation state value
         * @param newState current orientation state value
         */
        void onOrientationStateChanged(int oldState, int newState);
    }


    /**
     * registers the sensor listener
     * */
    public void start() {
        // Both sensors feed the same listener, which tells them apart by sensor type.
        sensorManager.registerListener(sensorListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(sensorListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_UI);
    }


    /**
     * unregisters the sensor listener
     * */
    public void stop() {
        // A single call removes the listener from both sensors.
        sensorManager.unregisterListener(sensorListener);
    }

}
