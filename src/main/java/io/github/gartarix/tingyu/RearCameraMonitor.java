/*
 * Watches camera availability through CameraManager and reports changes of a blocked flag to the
 * callback, leaving timing rules to RearCameraPolicy. start registers an availability listener on
 * the given handler and publishes; each callback updates the policy and publishes again. publish
 * calls back only when the blocked value differs from the last one reported and, while a settle
 * period remains, posts itself to re-check when it ends. stop clears the policy and listener and
 * publishes, so a blocked report is then followed by an unblocked one.
 */
package io.github.gartarix.tingyu;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.SystemClock;

final class RearCameraMonitor {
    interface Callback {
        void changed(boolean blocked);
    }

    private final CameraManager manager;
    private final Handler main;
    private final Callback callback;
    private final RearCameraPolicy policy = new RearCameraPolicy();
    /**
     * One Runnable instance, so removeCallbacks can cancel the pending re-check before another is
     * posted.
     */
    private final Runnable settle = this::publish;
    private CameraManager.AvailabilityCallback listener;
    private boolean reported;
    private boolean running;
    private String error = "";

    RearCameraMonitor(Context context, Handler handler, Callback callback) {
        // getSystemService may return null; start then does nothing and the monitor never reports
        // blocked.
        this.manager = context.getSystemService(CameraManager.class);
        this.main = handler;
        this.callback = callback;
    }

    void start() {
        if (running || manager == null) return;
        running = true;
        error = "";
        policy.start(SystemClock.elapsedRealtime());
        listener = new CameraManager.AvailabilityCallback() {
            @Override
            public void onCameraAvailable(String id) {
                availability(this, id, true);
            }

            @Override
            public void onCameraUnavailable(String id) {
                availability(this, id, false);
            }
        };
        try {
            // On failure the error name is kept and stop unwinds the partly started state.
            manager.registerAvailabilityCallback(listener, main);
            publish();
        } catch (RuntimeException e) {
            error = e.getClass().getSimpleName();
            stop();
        }
    }

    void stop() {
        // Makes repeated stop calls no-ops, including after a failed start.
        if (!running && listener == null) return;
        running = false;
        main.removeCallbacks(settle);
        policy.stop();
        CameraManager.AvailabilityCallback active = listener;
        listener = null;
        if (active != null) {
            try {
                manager.unregisterAvailabilityCallback(active);
            } catch (RuntimeException e) {
                error = e.getClass().getSimpleName();
            }
        }
        publish();
    }

    boolean blocked() {
        return policy.blocked(SystemClock.elapsedRealtime());
    }

    long idleFor() {
        return policy.idleFor(SystemClock.elapsedRealtime());
    }

    long episode() {
        return policy.episodeId();
    }

    String status() {
        return "cameraMonitor=" + running + ", cameraBlocked=" + blocked()
                + ", unavailableCameras=" + policy.busyCount()
                + ", cameraEpisode=" + policy.episodeId() + ", cameraMonitorError=" + error;
    }

    private void availability(CameraManager.AvailabilityCallback source, String id, boolean available) {
        // Ignores callbacks from a listener that stop has dropped or a later start has replaced.
        if (!running || listener != source) return;
        policy.available(id, available, SystemClock.elapsedRealtime());
        publish();
    }

    private void publish() {
        main.removeCallbacks(settle);
        boolean value = blocked();
        if (reported != value) {
            reported = value;
            callback.changed(value);
        }
        // remaining is zero while any camera is busy, so no timer runs then; after the last camera
        // frees, it is the 2500 ms exit settle.
        long wait = policy.remaining(SystemClock.elapsedRealtime());
        if (wait > 0L) main.postDelayed(settle, wait);
    }
}
