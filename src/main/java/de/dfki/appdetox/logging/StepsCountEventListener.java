package de.dfki.appdetox.logging;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import de.dfki.appdetox.utils.AppDetoxApplication;

/**
 * Converts the cumulative step counter into the number of steps since the previous event.
 */
public class StepsCountEventListener implements SensorEventListener {
    private int stepsLastEventBegin = 0;
    private boolean firstValue = true;
    private final SensorManager sensorManager;
    private final Sensor sensor;
    private StepsCountEventListenerCallbackListener listener;
    private boolean mIsRegistered = false;

    public StepsCountEventListener(StepsCountEventListenerCallbackListener listener) {
        this.sensorManager = (SensorManager) AppDetoxApplication.getAppContext().getSystemService(Context.SENSOR_SERVICE);
        this.sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        this.listener = listener;
    }

    public static boolean isStepCounterAvailable() {
        // The step counter sensor type exists only from KitKat on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return false;
        }
        SensorManager sensorManager = (SensorManager) AppDetoxApplication.getAppContext().getSystemService(Context.SENSOR_SERVICE);
        // Does the device has a step counter detector?
        return sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null;
    }

    public void start() {
        if (mIsRegistered) {
            return;
        }

        if (sensor == null) { // step counter is not available on this device, so don't try to start it
            return;
        }

        // firstValue is never reset by stop, so after a restart the first event reports the steps
        // taken while stopped.
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        mIsRegistered = true;
    }

    public void stop() {
        if (!mIsRegistered || sensor == null) {
            return;
        }

        // Removes this listener from every sensor it was registered for.
        sensorManager.unregisterListener(this);
        mIsRegistered = false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
            // since type is step counter we assume event.values has length of 1
            // and actual cast from float to int won't lead to loss of data
            final int stepsCounted = (int) event.values[0];

            int out;
            if (firstValue) { // skip the steps counted before this listener received its first event


                // With the baseline set to the first reading, the first event reports 0. Example:
                // readings 5000, 5012, 5030 report 0, 12, 18.
                stepsLastEventBegin = stepsCounted;
                firstValue = false;
            }

            out = stepsCounted - stepsLastEventBegin;


            stepsLastEventBegin = stepsCounted;

            listener.onStepsMade(out);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Not needed.
    }


    public interface StepsCountEventListenerCallbackListener {
        public void onStepsMade(int steps);
    }
}
