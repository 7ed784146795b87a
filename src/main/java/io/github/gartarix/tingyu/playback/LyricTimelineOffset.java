package io.github.gartarix.tingyu.playback;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Manual lyric time offset, baked into the lyric JSON itself: every timed tag is shifted by ±N ms.
 *
 * <p>Offsets are per-song with a global fallback.
 */
public final class LyricTimelineOffset {
    private static final int MAX_ENTRIES = 32;

    private static final Pattern LINE_TAG =
            Pattern.compile("\\[(\\d{1,2}):(\\d{1,2})(?:[.:](\\d{1,3}))?\\]");
    private static final Pattern WORD_TAG =
            Pattern.compile("<(\\d{1,2}):(\\d{1,2})(?:[.:](\\d{1,3}))?(,[^>]*)?>");

    /**
     * Access-ordered with eviction. Once more than 32 songs are held, the least recently read or
     * written one is dropped. Because get() reorders entries, reads must also hold the PER_SONG
     * lock.
     */
    private static final Map<String, Long> PER_SONG = new LinkedHashMap<String, Long>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
            return size() > MAX_ENTRIES;
        }
    };
    /**
     * volatile so setGlobal and forSong can touch it without a lock.
     */
    private static volatile long globalMs = 0L;

    private LyricTimelineOffset() {
    }

    /** Store a per-song offset. */
    public static void set(String key, long deltaMs) {
        if (key == null || key.isEmpty()) {
            return;
        }
        synchronized (PER_SONG) {
            PER_SONG.put(key, deltaMs);
        }
    }

    public static void setGlobal(long deltaMs) {
        globalMs = deltaMs;
    }

    /** Effective offset for a song: per-song wins over the global default. */
    public static long forSong(String key) {
        if (key != null && !key.isEmpty()) {
            synchronized (PER_SONG) {
                Long value = PER_SONG.get(key);
                if (value != null) {
                    return value;
                }
            }
        }
        return globalMs;
    }

    public static synchronized long global() {
        return globalMs;
    }

    public static synchronized Map<String, Long> snapshotPerSong() {
        synchronized (PER_SONG) {
            // The copy lists entries from least to most recently used.
            return new LinkedHashMap<>(PER_SONG);
        }
    }

    /**
     * Replace all offset state from a snapshot, keeping the per-song capacity.
     */
    public static synchronized void restore(Map<String, Long> perSong, long global) {
        synchronized (PER_SONG) {
            PER_SONG.clear();
            if (perSong != null) {
                // Entries go in snapshot order, so when more than 32 arrive the eviction hook
                // keeps the last 32. Null keys and values are skipped. A null map still clears
                // per-song offsets and sets the global one.
                for (Map.Entry<String, Long> entry : perSong.entrySet()) {
                    if (entry.getKey() != null && entry.getValue() != null) {
                        PER_SONG.put(entry.getKey(), entry.getValue());
                    }
                }
                while (PER_SONG.size() > MAX_ENTRIES) {
                    PER_SONG.remove(PER_SONG.keySet().iterator().next());
                }
            }
        }
        globalMs = global;
    }

    /**
     * Bake the current offset only when the caller states the axis is the provider axis;
     * otherwise the json is returned unchanged.
     */
    public static String bakeIfKnown(String json, String offsetKey, boolean axisKnownProvider) {
        return axisKnownProvider ? bake(json, offsetKey) : json;
    }

    // Tests share the process-wide offset maps.
    public static void resetForTest() {
        synchronized (PER_SONG) {
            PER_SONG.clear();
        }
        globalMs = 0L;
    }

    /**
     * Shift every timed tag in the json fields lyric, translationLyric and rawLyric by the
     * per-song-or-global offset. Returns the input unchanged when the offset is 0, nothing
     * changed, or the json cannot be parsed.
     */
    public static String bake(String json, String offsetKey) {
        long delta = forSong(offsetKey);
        // A zero offset returns before any parsing.
        if (json == null || json.isEmpty() || delta == 0L) {
            return json;
        }
        try {
            JSONObject object = new JSONObject(json);
            boolean changed = false;
            // Nothing in the result marks it as shifted, so baking the output again shifts it
            // again.
            for (String field : new String[]{"lyric", "translationLyric", "rawLyric"}) {
                String value = object.optString(field, "");
                if (!value.isEmpty()) {
                    String shifted = shiftTags(value, delta);
                    if (!shifted.equals(value)) {
                        object.put(field, shifted);
                        changed = true;
                    }
                }
            }
            // When no text changed, the original string is returned instead of a re-serialized
            // copy.
            if (changed) {
                return object.toString();
            }
        } catch (Exception ignored) {
        }
        return json;
    }

    /** Shift LRC [mm:ss(.xx)] and enhanced word tags <mm:ss.xx,dur> by deltaMs. */
    static String shiftTags(String lyric, long deltaMs) {
        StringBuilder out = new StringBuilder(lyric.length() + 16);
        Matcher lineMatcher = LINE_TAG.matcher(lyric);
        int last = 0;
        // Example: [01:02.50] is 62_500 ms, and with +1_500 it becomes [1:04.000]. Tags written
        // without a fraction gain .000.
        while (lineMatcher.find()) {
            long ms = tagToMs(lineMatcher.group(1), lineMatcher.group(2), lineMatcher.group(3)) + deltaMs;
            out.append(lyric, last, lineMatcher.start())
                    .append('[').append(formatTag(ms)).append(']');
            last = lineMatcher.end();
        }
        out.append(lyric.substring(last));
        // Word tags sit inside a line; run a second pass over the whole string.
        String withLineTagsShifted = out.toString();
        Matcher wordMatcher = WORD_TAG.matcher(withLineTagsShifted);
        StringBuilder deeper = new StringBuilder(withLineTagsShifted.length() + 16);
        last = 0;
        while (wordMatcher.find()) {
            long ms = tagToMs(wordMatcher.group(1), wordMatcher.group(2), wordMatcher.group(3)) + deltaMs;
            deeper.append(withLineTagsShifted, last, wordMatcher.start())
                    .append('<').append(formatTag(ms));
            // The ,duration part is copied unchanged; only the start time shifts.
            if (wordMatcher.group(4) != null) {
                deeper.append(wordMatcher.group(4));
            }
            deeper.append('>');
            last = wordMatcher.end();
        }
        deeper.append(withLineTagsShifted.substring(last));
        return deeper.toString();
    }

    private static long tagToMs(String minutes, String seconds, String fraction) {
        long ms = Long.parseLong(minutes) * 60_000L + Long.parseLong(seconds) * 1_000L;
        // One digit is read as tenths, so .5 gives 500 ms.
        if (fraction != null) {
            // Normalise 2-digit centiseconds (".50") and 3-digit milliseconds (".500") to ms.
            ms += Math.round(Double.parseDouble("0." + fraction) * 1_000.0);
        }
        return ms;
    }

    private static String formatTag(long ms) {
        // Times pushed below zero clamp to 0:00.000. Minutes are neither padded nor capped: past
        // 99 they print three digits, which the two-digit patterns do not match on a later shift.
        long clamped = Math.max(0L, ms);
        return String.format(Locale.US, "%d:%02d.%03d",
                clamped / 60_000L, (clamped % 60_000L) / 1_000L, clamped % 1_000L);
    }
}
