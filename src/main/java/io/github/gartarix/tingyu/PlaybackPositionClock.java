/*
 * Estimates the current playback position from a recorded position and the wall-clock time it was
 * recorded, advancing it only while playing.
 */
package io.github.gartarix.tingyu;

public final class PlaybackPositionClock {
    public static long at(boolean playing, long basePosition, long baseWallClockMs,
                          long nowWallClockMs, long durationMs) {
        return at(playing, basePosition, baseWallClockMs, nowWallClockMs,
            durationMs, 1f);
    }

    public static long at(boolean playing, long basePosition, long baseWallClockMs,
                          long nowWallClockMs, long durationMs, float speed) {
        // Non-finite or non-positive speed falls back to normal speed.
        float safeSpeed = Float.isFinite(speed) && speed > 0f ? speed : 1f;
        // A wall clock that moved backwards counts as no elapsed time. For example, base 10,000
        // ms, 1,500 ms elapsed at speed 2 gives 13,000, then capped at durationMs; a non-positive
        // duration means no cap.
        long wallDelta = Math.max(0L, nowWallClockMs - baseWallClockMs);
        long position = Math.max(0L, basePosition)
            + (playing ? (long) (wallDelta * (double) safeSpeed) : 0L);
        if (durationMs > 0L) {
            position = Math.min(durationMs, position);
        }
        return position;
    }
}
