/*
 * Holds one immutable playing flag and a non-negative position, built either from a two-element
 * array or from fallback values, and decides whether a newer state differs enough to publish.
 */
package io.github.gartarix.tingyu;

/** Playing state and position snapshot for one loaded Media3 playback session. */
final class PlaybackSessionClock {
    final boolean playing;
    final long position;

    private PlaybackSessionClock(boolean playing, long position) {
        this.playing = playing;
        this.position = Math.max(0L, position);
    }

    static PlaybackSessionClock resolve(
        boolean fallbackPlaying, long fallbackPosition, long[] onMedia3Looper) {
        // The array holds the position at index 0 and a playing flag at index 1, where only 1
        // means playing; a null or shorter array falls back to the given values.
        if (onMedia3Looper == null || onMedia3Looper.length < 2) {
            return new PlaybackSessionClock(fallbackPlaying, fallbackPosition);
        }
        return new PlaybackSessionClock(
            onMedia3Looper[1] == 1L, onMedia3Looper[0]);
    }

    /**
     * A position change alone publishes only at 250 ms or more, e.g. 1,000 to 1,200 does not
     * publish while 1,000 to 1,250 does.
     */
    boolean shouldPublish(
        boolean nextPlaying, long nextPosition, boolean force) {
        return force || playing != nextPlaying
            || Math.abs(position - nextPosition) >= 250L;
    }
}
