package com.norlatia.bladesinhand;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Turns accelerometer readings into slashes, and keeps the ambient loop going while a blade is out.
 */
class AccelerometerListener implements SensorEventListener {

    // At SENSOR_DELAY_NORMAL (about 5 readings a second) the extend sound has ended by then.
    static final int extendSoundTicks = 5;
    static final long vibrateMillis = 100;

    final BladeActivity activity;

    AccelerometerListener(BladeActivity activity) {
        this.activity = activity;
    }

    public void onSensorChanged(SensorEvent event) {
        BladeActivity a = activity;
        a.xBuffer[a.xIndex] = event.values[0];
        a.yBuffer[a.yIndex] = event.values[1];
        a.zBuffer[a.zIndex] = event.values[2];
        a.xIndex = (a.xIndex + 1) % 3;
        a.yIndex = (a.yIndex + 1) % 3;
        a.zIndex = (a.zIndex + 1) % 3;
        a.extendTicks++;
        // Each index now points at its ring's oldest reading; the newest stands just before it.
        a.sensorValue = swing(a.xBuffer, a.xIndex) + swing(a.yBuffer, a.yIndex) + swing(a.zBuffer, a.zIndex);

        boolean anyExtended = a.extended[0] || a.extended[1] || a.extended[2];
        // Sensitivity 50 keeps swipeThreshold; 100 halves it and 0 makes it one and a half times.
        float threshold = BladeActivity.swipeThreshold * (150 - a.sensitivity) / 100f;
        if (a.sensorValue > threshold && event.timestamp - a.lastEventTime > BladeActivity.hitDelayNanos
                && anyExtended) {
            a.lastEventTime = event.timestamp;
            a.pauseSounds();
            a.slashSounds[a.random.nextInt(a.slashSounds.length)].start();
            a.vibrator.vibrate(vibrateMillis);
            a.swipeCount++;
        } else if (anyExtended && a.extendTicks >= extendSoundTicks && !a.ambientSound.isPlaying()
                && !slashPlaying(a)) {
            a.ambientSound.setLooping(true);
            a.ambientSound.start();
        }
    }

    private static float swing(float[] ring, int oldest) {
        return Math.abs(ring[(oldest + 2) % 3] - ring[oldest]);
    }

    private static boolean slashPlaying(BladeActivity a) {
        for (int index = 0; index < a.slashSounds.length; index++) {
            if (a.slashSounds[index].isPlaying()) return true;
        }
        return false;
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
