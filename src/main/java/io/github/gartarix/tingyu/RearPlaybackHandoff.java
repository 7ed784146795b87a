/*
 * Measures how long playback has been paused. After PAUSE_DELAY_MS, due reports that the rear
 * should go back to the system. The returned latch set by returnToSystem lasts until playback
 * resumes or reset is called.
 */
package io.github.gartarix.tingyu;

/** Pure pause-retention state used by the rear engine. */
final class RearPlaybackHandoff {
    static final long PAUSE_DELAY_MS = 30_000L;

    /**
     * -1 means playing, or not paused since the last reset.
     */
    private long pausedAt = -1L;
    private volatile boolean returned;

    void start(boolean playing, long now) {
        returned = false;
        pausedAt = playing ? -1L : now;
    }

    void playback(boolean playing, long now) {
        if (playing) {
            returned = false;
            pausedAt = -1L;
        } else if (pausedAt < 0L) {
            // Repeated paused reports keep the first pause time.
            pausedAt = now;
        }
    }

    /**
     * Example: paused at 1000, due from 31000 on, unless already returned.
     */
    boolean due(long now) {
        return !returned && pausedAt >= 0L && now - pausedAt >= PAUSE_DELAY_MS;
    }
    long remaining(long now) {
        return pausedAt < 0L ? PAUSE_DELAY_MS
                : Math.max(0L, PAUSE_DELAY_MS - (now - pausedAt));
    }

    void returnToSystem() { returned = true; }
    boolean returned() { return returned; }

    boolean wanted(boolean enabled, boolean playing, boolean hostVisible,
                   boolean main30sRetired) {
        // The returned latch only matters when main30sRetired is set.
        return RearLyricsPolicy.shouldMaintain(enabled, playing, hostVisible)
                && (!main30sRetired || !returned);
    }

    void reset() {
        pausedAt = -1L;
        returned = false;
    }
}
