/*
 * Tells the callback when the rear proximity sensor has read near for 1.8 s, and reports the
 * uncover only after a reported cover. Accelerometer events reuse the last rear proximity reading,
 * so without a rear sensor cover is never reported. Both sensors deliver events on the main
 * handler. candidate holds the last evaluated state, settle confirms it after the delay, and
 * reported records whether true was sent. userWake suppresses cover for 10 s.
 */
package io.github.gartarix.tingyu;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.SystemClock;

import java.util.Locale;

/** Watches the rear proximity sensor and reports a sustained cover to the callback. */
final class RearCoverMonitor implements SensorEventListener {
    interface Callback { void cover(boolean covered); }

    private final SensorManager manager;
    private final Sensor gravity;
    private final Sensor rearProximity;
    private final Handler main;
    private final Callback callback;
    private boolean running, candidate, reported, rearNear;
    private long ignoreUntil;
    private final Runnable settle = this::settled;

    RearCoverMonitor(Context context, Handler main, Callback callback) {
        this.main = main;
        this.callback = callback;
        manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (manager != null) {
            Sensor candidateGravity = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER, true);
            // Prefers the wake-up accelerometer and falls back to the default one.
            gravity = candidateGravity != null ? candidateGravity : manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            rearProximity = findRearProximity(manager);
        } else {
            gravity = null;
            rearProximity = null;
        }
    }

    /**
     * Also true with only an accelerometer, in which case covered always evaluates false.
     */
    boolean available() { return gravity != null || rearProximity != null; }

    String description() {
        return "gravitySensor=" + (gravity != null)
                + ", rearCoverSensor=" + (rearProximity == null
                ? "unavailable" : rearProximity.getName());
    }

    void start() {
        // Repeat calls while running do not register twice.
        if (running || manager == null) return;
        running = true;
        if (gravity != null)
            manager.registerListener(this, gravity, SensorManager.SENSOR_DELAY_NORMAL, main);
        if (rearProximity != null)
            manager.registerListener(this, rearProximity, SensorManager.SENSOR_DELAY_NORMAL, main);
    }

    void stop() {
        running = false;
        // Resetting everything lets the next start begin from uncovered, with no pending report.
        main.removeCallbacks(settle);
        if (manager != null) manager.unregisterListener(this);
        rearNear = false;
        reported = candidate = false;
    }

    void userWake() {
        // Suppression lasts 10 s from now. Clearing the state drops a pending report, and no
        // uncover callback is sent.
        ignoreUntil = SystemClock.elapsedRealtime() + 10000L;
        reported = candidate = false;
        main.removeCallbacks(settle);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!running) return;
        boolean covered;
        if (event.sensor == rearProximity) {
            // Near means a reading below the smaller of 5 and the sensor's maximum range. With a
            // maximum of 1, a reading of 0 is near and 1 is far.
            rearNear = event.values[0] < Math.min(5f, rearProximity.getMaximumRange());
            covered = rearNear;
        } else {
            covered = rearProximity != null && rearNear;
        }
        // While suppressed, cover reads as false, which also cancels a pending settle.
        if (SystemClock.elapsedRealtime() < ignoreUntil) covered = false;
        // Only a change in the evaluated state reschedules anything.
        if (covered == candidate) return;
        candidate = covered;
        main.removeCallbacks(settle);
        if (covered) {
            // Report cover only once it has held for a while.
            main.postDelayed(settle, 1800L);
        } else if (reported) {
            // A cover shorter than 1.8 s was never reported, so its end produces no callback
            // either.
            reported = false;
            callback.cover(false);
        }
    }

    private void settled() {
        // State may change between posting and running, so the conditions are checked again.
        if (!running || !candidate || SystemClock.elapsedRealtime() < ignoreUntil) return;
        reported = true;
        callback.cover(true);
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    private static Sensor findRearProximity(SensorManager manager) {
        // Returns the first sensor that is a proximity sensor by type or by name and whose name
        // RearCoverPolicy.rearSensor accepts.
        for (Sensor sensor : manager.getSensorList(Sensor.TYPE_ALL)) {
            String name = sensor.getName() == null ? "" : sensor.getName();
            String lower = name.toLowerCase(Locale.ROOT);
            boolean proximity = sensor.getType() == Sensor.TYPE_PROXIMITY
                    || lower.contains("proximity");
            if (proximity && RearCoverPolicy.rearSensor(name)) return sensor;
        }
        return null;
    }
}
