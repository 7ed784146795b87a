/*
 * Converts a song's duration to milliseconds, preferring a positive durationMs and otherwise
 * scaling a legacy seconds value.
 */
package io.github.gartarix.tingyu.playback;

import org.json.JSONObject;

/** Reads a playlist entry's duration in milliseconds, accepting legacy second values. */
final class PlaylistDuration {
    static final long LEGACY_SECONDS_CEILING = 100_000L;

    private PlaylistDuration() {}

    static long read(JSONObject song) {
        if (song == null) return 0L;
        long milliseconds = song.optLong("durationMs", 0L);
        if (milliseconds > 0L) return milliseconds;
        long legacySeconds = song.optLong("duration", 0L);
        if (legacySeconds <= 0L) return 0L;
        // A duration of 240 gives 240000; 100000 or more is taken as already in milliseconds.
        return legacySeconds >= LEGACY_SECONDS_CEILING ? legacySeconds : legacySeconds * 1_000L;
    }
}
