/*
 * Turns sensor events into shake callbacks: each event updates a low-pass gravity estimate, and
 * the remainder counts as a strong reading when its largest component exceeds 6. Three strong
 * readings within 500 ms of the first fire onShake and clear the count.
 */
package com.zalronia;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * ShakeDetector detect phone shaking
 */
public class ShakeDetector implements SensorEventListener {

    private ShakeListener listener;

    private float[] gravity = new float[]{0, 0, 0};
    private float[] linearAcceleration = new float[]{0, 0, 0};

    long lastShakeTime = 0;
    int shakeCount = 0;

    public ShakeDetector(ShakeListener listener) {
        this.listener = listener;
    }

    private void filterEvent(SensorEvent event) {
        final float alpha = 0.8f;

        // Isolate the force of gravity with the low-pass filter.
        gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
        gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
        gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];

        // Remove the gravity contribution with the high-pass filter.
        linearAcceleration[0] = event.values[0] - gravity[0];
        linearAcceleration[1] = event.values[1] - gravity[1];
        linearAcceleration[2] = event.values[2] - gravity[2];
    }

    private void reset() {
        lastShakeTime = 0;
        shakeCount = 0;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        filterEvent(event);
        // Only positive components count, so -8 on every axis is not a strong reading. Gravity
        // starts at 0, so a resting device with 9.8 on one axis gives two strong readings (7.84,
        // 6.27) before settling at 5.02.
        if (getMaxAxisAcceleration() > 6) {
            long curTime = System.currentTimeMillis();

            if (lastShakeTime == 0) {
                lastShakeTime = curTime;
            }

            // The window runs from the first strong reading, not the latest; a reading past it
            // clears the state without being counted itself.
            if (curTime - lastShakeTime > 500) {
                reset();
            } else {
                shakeCount++;

                if (shakeCount > 2) {
                    listener.onShake();
                    reset();
                }
            }
        }

    }

    private float getMaxAxisAcceleration() {
        float max = linearAcceleration[0];
        if (linearAcceleration[1] > max)
            max = linearAcceleration[1];
        if (linearAcceleration[2] > max)
            max = linearAcceleration[2];
        return max;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public interface ShakeListener {
        void onShake();
    }

}
