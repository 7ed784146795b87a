/*
 * Builds the songinfo JSON text for a track. noLyric gives a fixed negative answer. build turns
 * parsed LRC lines into an original lyric text, plus a translation text when any line has one,
 * prefixes each row with a tag from formatTag, and adds track metadata. build returns null when no
 * line has text, a put fails, or the JSON exceeds 200,000 characters.
 */
package io.github.gartarix.tingyu.playback;

import java.util.List;

import org.json.JSONObject;

/**
 * Pure Android-free builder for the {@code songinfo} payload.
 */
public final class LyricInfoPayload {
    /** Payloads longer than this are not built. */
    private static final int MAX_CHARS = 200_000;

    private LyricInfoPayload() {}

    /** Definite-no-lyric answer. */
    public static String noLyric(String reason) {
        try {
            return new org.json.JSONObject()
                    .put("lyricType", 0)
                    .put("lyric", "")
                    .put("noLyric", true)
                    .put("reason", reason == null ? "unknown" : reason)
                    .toString();
        } catch (Exception ignored) {
            // Fallback literal used if building the object throws; it leaves out the reason.
            return "{\"lyricType\":0,\"lyric\":\"\",\"noLyric\":true}";
        }
    }

    public static final class Result {
        public final String json;
        public final boolean hasTranslation;

        Result(String json, boolean hasTranslation) {
            this.json = json;
            this.hasTranslation = hasTranslation;
        }
    }

    /**
     * Build the payload, or {@code null} when nothing usable can be said
     * (null lines, empty lines, or over the size cap).
     */
    public static Result build(
            String songName,
            String artist,
            String album,
            String id,
            long durationMs,
            List<LrcParser.Line> lines,
            int generation,
            String source
    ) {
        if (lines == null || lines.isEmpty()) return null;
        StringBuilder original = new StringBuilder();
        StringBuilder translation = new StringBuilder();
        long previousStart = -1L;
        int lineCount = 0;
        boolean hasTranslation = false;
        for (LrcParser.Line line : lines) {
            if (line == null || line.text == null || line.text.isEmpty()) continue;
            // Tags use a running maximum, so times never decrease and negatives become 0: starts
            // 5000 then 3000 both give 00:05.000.
            previousStart = Math.max(previousStart, Math.max(0L, line.startMs));
            original.append('[').append(formatTag(previousStart)).append(']')
                    .append(line.text).append('\n');
            lineCount++;
            // A translation row reuses its original's tag so the two texts line up by time; lines
            // without a translation add no row.
            if (line.translation != null && !line.translation.isEmpty()) {
                translation.append('[').append(formatTag(previousStart)).append(']')
                        .append(line.translation).append('\n');
                hasTranslation = true;
            }
        }
        // Reached when every line was null or had empty text.
        if (lineCount == 0) return null;
        // Rounded to whole seconds: 215,600 ms gives 216, and negative durations give 0.
        long durationSeconds = Math.max(0L, Math.round(durationMs / 1000d));
        String trackName = songName == null ? "" : songName;
        String artistName = artist == null ? "" : artist;
        String songId = id == null ? "" : id;
        JSONObject out = new JSONObject();
        try {
            out.put("songName", trackName);
            out.put("artist", artistName);
            out.put("album", album == null ? "" : album);
            out.put("songId", songId);
            out.put("lyricType", 0);
            out.put("lyric", original.toString());
            out.put("noLyric", false);
            out.put("provider", "io.github.gartarix.tingyu");
            out.put("source", "folia-sonnet");
            out.put("nativeSource", source == null ? "native" : source);
            // Joins id, title, artist and rounded seconds, for example "42|Song|Artist|216"; album
            // and generation are left out.
            out.put("trackKey", songId + "|" + trackName + "|" + artistName + "|" + durationSeconds);
            // Generations below 1 are raised to 1.
            out.put("sessionGeneration", Math.max(1, generation));
            if (hasTranslation) out.put("translationLyric", translation.toString());
        } catch (Exception ignored) {
            return null;
        }
        String json = out.toString();
        // The cap applies to the whole serialized text, escapes included.
        if (json.length() > MAX_CHARS) return null;
        return new Result(json, hasTranslation);
    }

    /**
     * Pads minutes and seconds to two digits and millis to three. Minutes are not capped, so
     * 65,007 ms gives 01:05.007 and 600,000 ms gives 10:00.000.
     */
    static String formatTag(long ms) {
        long clamped = Math.max(0L, ms);
        long minutes = clamped / 60_000L;
        long seconds = (clamped % 60_000L) / 1_000L;
        long millis = clamped % 1_000L;
        StringBuilder out = new StringBuilder(12);
        if (minutes < 10L) out.append('0');
        out.append(minutes).append(':');
        if (seconds < 10L) out.append('0');
        out.append(seconds).append('.');
        if (millis < 100L) out.append('0');
        if (millis < 10L) out.append('0');
        out.append(millis);
        return out.toString();
    }
}
