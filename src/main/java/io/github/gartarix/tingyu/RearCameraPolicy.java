/*
 * Tracks which camera ids are unavailable and derives a blocked flag, an episode counter and an
 * idle time from elapsed-clock timestamps passed in by the caller. The static helpers decide from
 * component names and flags whether camera activity matters.
 */
package io.github.gartarix.tingyu;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Availability callbacks identify the live set of busy cameras; a short settle window follows
 * each change before the blocked state clears.
 */
final class RearCameraPolicy {
    static final long ENTER_SETTLE_MS = 900L;
    static final long EXIT_SETTLE_MS = 2_500L;
    static final long EVIDENCE_STALE_MS = 8_000L;
    static final long STUCK_REPORT_MS = 12_000L;

    private final Set<String> unavailable = new HashSet<>();
    private long readyAt;
    private long lastBusyAt;
    private long episode;
    private boolean running;

    void start(long elapsed) {
        running = true;
        unavailable.clear();
        readyAt = 0L;
    }

    void stop() {
        running = false;
        unavailable.clear();
        readyAt = 0L;
    }

    /**
     * Example: at 1000 ms camera "0" goes unavailable from idle, so the episode increments and
     * readyAt is 1900; at 4000 ms it frees, the set empties and readyAt becomes 6500. A freed id
     * that was not tracked while idle changes nothing.
     */
    void available(String id, boolean value, long elapsed) {
        if (!running) return;
        boolean wasIdle = unavailable.isEmpty();
        if (value) unavailable.remove(id); else unavailable.add(id);
        if (!unavailable.isEmpty()) {
            if (wasIdle) episode++;
            lastBusyAt = elapsed;
            readyAt = elapsed + ENTER_SETTLE_MS;
        } else if (!wasIdle) {
            readyAt = elapsed + EXIT_SETTLE_MS;
        }
    }

    /**
     * Blocked while any camera is busy and, after the set empties, until readyAt; a stopped policy
     * is never blocked.
     */
    boolean blocked(long elapsed) {
        return running && (!unavailable.isEmpty() || elapsed < readyAt);
    }

    int busyCount() {
        return unavailable.size();
    }

    long episodeId() {
        return episode;
    }

    /**
     * -1 while blocked or before any busy event; otherwise the time since the last busy change,
     * e.g. 7000 at 8000 ms for the example above.
     */
    long idleFor(long elapsed) {
        return blocked(elapsed) || lastBusyAt == 0L ? -1L : elapsed - lastBusyAt;
    }

    long remaining(long elapsed) {
        if (!running || !unavailable.isEmpty()) return 0L;
        return Math.max(0L, readyAt - elapsed);
    }

    static boolean isCameraTask(String componentName) {
        if (componentName == null) return false;
        String value = componentName.toLowerCase(Locale.ROOT);
        int slash = value.indexOf('/');
        // Only the package part before '/' is tested, lowercased, e.g.
        // "com.android.camera/.Camera" matches; this app's own io.github.gartarix packages are
        // excluded.
        String owner = slash < 0 ? value : value.substring(0, slash);
        return owner.contains("camera") && !owner.startsWith("io.github.gartarix");
    }

    static boolean blocksPresentation(boolean enabled, boolean cameraBlocked) {
        return !enabled && cameraBlocked;
    }

    // A zero timestamp always counts as stale.
    static boolean evidenceStale(long lastIdleAt, long elapsed) {
        // Example: lastIdleAt 11000 and elapsed 20000 give 9000 > 8000, so stale.
        return lastIdleAt <= 0L || elapsed - lastIdleAt > EVIDENCE_STALE_MS;
    }

    static boolean monitorRequired(boolean mirrorClosed, boolean focusedActive, boolean cameraBlocked) {
        return !mirrorClosed && focusedActive && !cameraBlocked;
    }
}
