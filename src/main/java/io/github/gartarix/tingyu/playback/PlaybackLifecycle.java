/*
 * Records the latest host lifecycle signals in static volatile fields so any thread can write them
 * and read them back. The signals are activity state, WebView renderer loss, bridge attach and
 * detach, JS command traffic and dropped asks. Each note method overwrites its own group of fields
 * and stamps the time. snapshot reads every field into one JSObject and derives how long ago each
 * event happened.
 */
package io.github.gartarix.tingyu.playback;

import android.os.SystemClock;

import com.getcapacitor.JSObject;

public final class PlaybackLifecycle {

    /**
     * A timestamp of 0 means the event has not happened yet. snapshot turns that into -1 for the
     * matching duration.
     */
    private static volatile String activityState = "none";
    private static volatile boolean activityAlive = false;
    private static volatile long activityStateAtWall = 0;

    private static volatile boolean rendererGone = false;
    private static volatile boolean rendererCrashed = false;
    private static volatile int rendererGoneCount = 0;
    private static volatile long rendererGoneAtWall = 0;

    private static volatile boolean bridgeAttached = false;
    private static volatile long bridgeAttachedAtWall = 0;
    private static volatile long bridgeDetachedAtWall = 0;

    private static volatile int jsCommands = 0;
    private static volatile long lastJsCommandAtElapsed = 0;
    private static volatile long lastJsCommandAtWall = 0;

    private static volatile int droppedAsks = 0;
    private static volatile long lastDroppedAskAtWall = 0;
    private static volatile String lastDroppedAskType = "";

    private PlaybackLifecycle() {
    }

    public static void noteActivity(String state, boolean alive) {
        // A null state leaves every field alone, so the alive flag is not updated either.
        if (state == null) {
            return;
        }
        activityState = state;
        activityAlive = alive;
        activityStateAtWall = System.currentTimeMillis();
    }

    /**
     * This is the only place rendererGone is written, and nothing in this class sets it back to
     * false. After the first loss, later snapshots keep reporting it, while the count and time
     * track the most recent loss.
     */
    public static void noteRendererGone(boolean crashed) {
        rendererGone = true;
        rendererCrashed = crashed;
        rendererGoneCount++;
        rendererGoneAtWall = System.currentTimeMillis();
    }

    public static void noteBridge(boolean attached) {
        // Repeated calls with the same value return early, so the timestamps mark real transitions
        // only. The flag starts false, so a detach noted before any attach records no detach time.
        if (attached == bridgeAttached) {
            return;
        }
        bridgeAttached = attached;
        long now = System.currentTimeMillis();
        if (attached) {
            bridgeAttachedAtWall = now;
        } else {
            bridgeDetachedAtWall = now;
        }
    }

    public static void noteJsCommand() {
        jsCommands++;
        // Silence is measured on the elapsed-realtime clock, which wall-clock changes do not move.
        // The wall time is kept only for reporting.
        lastJsCommandAtElapsed = SystemClock.elapsedRealtime();
        lastJsCommandAtWall = System.currentTimeMillis();
    }

    public static void noteDroppedAsk(String type) {
        droppedAsks++;
        lastDroppedAskAtWall = System.currentTimeMillis();
        lastDroppedAskType = type == null ? "" : type;
    }

    public static long jsSilentMs() {
        // Returns -1 until the first JS command is noted.
        if (lastJsCommandAtElapsed == 0) {
            return -1;
        }
        return SystemClock.elapsedRealtime() - lastJsCommandAtElapsed;
    }

    /**
     * Each ...ForMs value is the current wall time minus the stored stamp, or -1 if the stamp is
     * 0. For example, an activity noted at wall 1000 and a snapshot taken at 4500 give
     * activityStateForMs 3500.
     */
    public static JSObject snapshot() {
        long wall = System.currentTimeMillis();
        long elapsed = SystemClock.elapsedRealtime();
        return new JSObject()
                .put("activityState", activityState)
                .put("activityAlive", activityAlive)
                .put("activityStateAt", activityStateAtWall)
                .put("activityStateForMs", activityStateAtWall == 0 ? -1 : wall - activityStateAtWall)
                .put("rendererGone", rendererGone)
                .put("rendererGoneCount", rendererGoneCount)
                .put("rendererCrashed", rendererCrashed)
                .put("rendererGoneAt", rendererGoneAtWall)
                .put("rendererGoneForMs", rendererGoneAtWall == 0 ? -1 : wall - rendererGoneAtWall)
                .put("bridgeAttached", bridgeAttached)
                .put("bridgeAttachedAt", bridgeAttachedAtWall)
                .put("bridgeDetachedAt", bridgeDetachedAtWall)
                .put("bridgeDetachedForMs", bridgeDetachedAtWall == 0 ? -1 : wall - bridgeDetachedAtWall)
                .put("jsCommands", jsCommands)
                .put("lastJsCommandAt", lastJsCommandAtWall)
                .put("jsSilentMs", lastJsCommandAtElapsed == 0 ? -1 : elapsed - lastJsCommandAtElapsed)
                .put("droppedAsks", droppedAsks)
                .put("lastDroppedAskAt", lastDroppedAskAtWall)
                .put("lastDroppedAskType", lastDroppedAskType)
                .put("uptimeMs", elapsed);
    }
}
