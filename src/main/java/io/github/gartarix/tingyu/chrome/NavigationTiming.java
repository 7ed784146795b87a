/*
 * Opt-in startup and navigation diagnostics. A preference read at initialize enables them. Phase
 * samples are stored with epoch timestamps that are derived from the monotonic clock and linked to
 * touch gestures by id. When enabled, sampling runs for 60 s: a main-looper pulse records
 * scheduling lag, and a FrameMetrics listener on its own thread feeds a fresh FrameWindowStats.
 * stopSampling bumps a generation counter, so callbacks from an earlier run are ignored. snapshot
 * bundles the samples and the frame statistics.
 */
package io.github.gartarix.tingyu.chrome;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.FrameMetrics;
import android.view.Window;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NavigationTiming {
    private static volatile boolean enabled;
    /**
     * Both origins are captured together at class load; epochNow adds the elapsed time since then
     * to the wall-clock origin, so later wall-clock changes do not move timestamps.
     */
    private static final long originElapsed = SystemClock.elapsedRealtime();
    private static final long originEpoch = System.currentTimeMillis();
    private static final ArrayList<JSONObject> samples = new ArrayList<>();
    private static long gesture;
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Replaced as a whole on each start and on disable, never cleared in place.
     */
    private static volatile FrameWindowStats frames = new FrameWindowStats();
    private static Runnable pulse;
    private static Runnable stop;
    private static Window window;
    private static Window.OnFrameMetricsAvailableListener frameListener;
    private static HandlerThread frameThread;
    private static volatile long frameWindowStartedAt;
    /**
     * The listener captures the value in force when it was created and drops callbacks once
     * stopSampling has bumped it.
     */
    private static volatile long samplingGeneration;

    private NavigationTiming() {}
    public static boolean enabled() { return enabled; }
    public static long epochNow() { return originEpoch + SystemClock.elapsedRealtime() - originElapsed; }

    public static void initialize(Activity activity) {
        enabled = activity.getSharedPreferences("navigation_timing", Context.MODE_PRIVATE)
            .getBoolean("enabled", false);
        // enabled is assigned first, so this mark is recorded only when diagnostics are on.
        mark("activity-create-start");
        if (!enabled) return;
        startSampling(activity);
    }

    public static void startSampling(Activity activity) {
        // Tears down any previous pulse, listener and thread and bumps the generation before this
        // run captures it.
        stopSampling();
        if (!enabled) return;
        long generation = samplingGeneration;
        FrameWindowStats recording = new FrameWindowStats();
        frames = recording;
        frameWindowStartedAt = epochNow();
        float framesPerSecond = activity.getWindowManager().getDefaultDisplay().getRefreshRate();
        // Example: 60 Hz gives 1e9/60 = 16,666,666 ns; a refresh rate of zero or less falls back
        // to 60.
        long refreshBudget = (long) (1_000_000_000.0 / (framesPerSecond > 0 ? framesPerSecond : 60f));
        long end = SystemClock.elapsedRealtime() + 60_000;
        pulse = new Runnable() {
            long due = SystemClock.uptimeMillis() + 100;
            @Override public void run() {
                if (!enabled || SystemClock.elapsedRealtime() > end) return;
                // Example: a run 50 ms after due records main-looper-lag with 50; lag of up to 32
                // ms is ignored.
                long late = SystemClock.uptimeMillis() - due;
                if (late > 32) mark("main-looper-lag", late);
                // due is reset from now, not from the old due, so one late run does not make later
                // runs look late.
                due = SystemClock.uptimeMillis() + 100;
                main.postDelayed(this, 100);
            }
        };
        main.postDelayed(pulse, 100);
        window = activity.getWindow();
        frameThread = new HandlerThread("tingyu-startup-frames");
        frameThread.start();
        frameListener = new Window.OnFrameMetricsAvailableListener() {
            boolean first = true;
            @Override public void onFrameMetricsAvailable(Window finished, FrameMetrics metrics, int missedOrder) {
                if (!enabled || generation != samplingGeneration || SystemClock.elapsedRealtime() > end) return;
                // From Android 12 the frame's own deadline is used; a non-positive deadline falls
                // back to the refresh budget when passed to add.
                long budget = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? metrics.getMetric(FrameMetrics.DEADLINE) : refreshBudget;
                recording.add(metrics.getMetric(FrameMetrics.TOTAL_DURATION), budget > 0 ? budget : refreshBudget,
                    missedOrder, metrics.getMetric(FrameMetrics.LAYOUT_MEASURE_DURATION), metrics.getMetric(FrameMetrics.DRAW_DURATION));
                double total = metrics.getMetric(FrameMetrics.TOTAL_DURATION) / 1_000_000.0;
                // The first callback is always marked; after that only frames of 32 ms or more.
                if (first || total >= 32) { mark(first ? "first-app-frame-metric" : "slow-app-frame", total); first = false; }
            }
        };
        // Callbacks arrive on frameThread, off the main thread, which is why FrameWindowStats
        // synchronizes.
        window.addOnFrameMetricsAvailableListener(frameListener, new Handler(frameThread.getLooper()));
        stop = NavigationTiming::stopSampling;
        // Ends the run after the remaining part of the 60 s window.
        main.postDelayed(stop, Math.max(0, end - SystemClock.elapsedRealtime()));
    }

    private static void stopSampling() {
        samplingGeneration += 1;
        if (pulse != null) main.removeCallbacks(pulse);
        if (stop != null) main.removeCallbacks(stop);
        if (window != null && frameListener != null) window.removeOnFrameMetricsAvailableListener(frameListener);
        // quitSafely lets messages that are already queued finish before the thread stops.
        if (frameThread != null) frameThread.quitSafely();
        window = null;
        frameListener = null;
        frameThread = null;
    }

    public static void destroy() { stopSampling(); }

    public static void configure(Context context, boolean value) {
        context.getSharedPreferences("navigation_timing", Context.MODE_PRIVATE)
            .edit().putBoolean("enabled", value).apply();
        enabled = value;
        if (!value) {
            stopSampling();
            // Discards the old frame statistics; samples is cleared under the class lock that the
            // synchronized methods use.
            frames = new FrameWindowStats();
            synchronized (NavigationTiming.class) { samples.clear(); }
        }
        // When disabling, enabled is already false, so nothing is recorded; enabling does not
        // start sampling here.
        mark("diagnostics-enabled-next-cold-start");
    }

    public static void mark(String phase) { mark(phase, -1); }
    public static synchronized long gestureId() { return gesture; }
    public static synchronized void beginTouch(double nativeElapsed) {
        if (!enabled) return;
        // Ids start at 1; record omits gestureId for 0, so plain marks carry none.
        gesture += 1;
        record("touch-received", nativeElapsed, gesture);
    }
    public static synchronized void markGesture(String phase, double nativeElapsed) {
        record(phase, nativeElapsed, gesture);
    }
    public static synchronized void mark(String phase, double nativeElapsed) {
        record(phase, nativeElapsed, 0);
    }
    public static synchronized void detail(String phase, JSONObject detail) {
        if (!enabled) return;
        // 先记录阶段，再把详情挂到最后一条样本上。
        record(phase, -1, gesture);
        // Any failure is ignored, so a detail that cannot be attached is simply lost.
        try { samples.get(samples.size() - 1).put("detail", detail); } catch (Exception ignored) {}
    }

    private static void record(String phase, double nativeElapsed, long id) {
        if (!enabled) return;
        try {
            JSONObject sample = new JSONObject().put("phase", phase).put("at", epochNow());
            if (nativeElapsed >= 0) sample.put("elapsedMs", nativeElapsed);
            if (id > 0) sample.put("gestureId", id);
            // 满 256 条时丢弃第 128 条，保留最早的前半段样本。
            if (samples.size() >= 256) samples.remove(128);
            samples.add(sample);
        } catch (Exception ignored) {}
    }

    /**
     * Synchronized with record, so the samples list is not changed while it is copied into the
     * JSON array.
     */
    public static synchronized JSONObject snapshot() {
        JSONObject snapshot = new JSONObject();
        try {
            return snapshot.put("enabled", enabled).put("startedAt", originEpoch)
                .put("nativeNow", epochNow()).put("samples", new JSONArray(samples))
                .put("samplingWindowMs", 60_000).put("frames", frames.snapshot())
                .put("frameWindowStartedAt", frameWindowStartedAt)
                .put("frameSamplingActive", frameListener != null)
                .put("frameEvidence", "FrameMetrics describes completed app frames, not physical display presentation");
        } catch (Exception ignored) { return snapshot; }
    }
}
