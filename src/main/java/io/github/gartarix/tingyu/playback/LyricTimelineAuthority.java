/*
 * Turns a stored lyrics record and/or natively supplied lyric json into one Selection of state,
 * json, hash, revision and source for display ends, and wraps writes to a UnifiedLyricsStore.
 * select() applies a fixed priority. The commit methods write under the given key and then run
 * select() on what the store returns, so callers get the store's view rather than their own input.
 * Without a store or a key, the ready and native commits select from the given json alone, and
 * commitNone returns pending.
 */
package io.github.gartarix.tingyu.playback;

import java.util.Locale;

/**
 * Decides lyric display state. A song may hold a lyric time axis ({@code ready}), a confirmed
 * lyric-less verdict ({@code none}), or neither ({@code pending}).
 */
public final class LyricTimelineAuthority {

    public enum State {
        /** Time-axis lyrics available. */
        READY,
        /** Confirmed lyric-less for this song. */
        NONE,
        /** No conclusion yet. */
        PENDING
    }

    /** Normalized selection handed to every display end. */
    public static final class Selection {
        public final State state;
        public final String json;
        public final boolean hasTranslation;
        public final String hash;
        /**
         * -1 marks a selection not tied to a stored record revision, as for native json and
         * pending.
         */
        public final int revision;
        public final String sourceId;
        /**
         * The six-argument constructor assumes true, so none selections always report a known
         * offset.
         */
        public final boolean offsetKnown;

        Selection(State state, String json, boolean hasTranslation, String hash, int revision,
                String sourceId) {
            this(state, json, hasTranslation, hash, revision, sourceId, true);
        }

        Selection(State state, String json, boolean hasTranslation, String hash, int revision,
                String sourceId, boolean offsetKnown) {
            this.state = state;
            this.json = json;
            this.hasTranslation = hasTranslation;
            // Nulls become empty so callers can compare with equals without null checks.
            this.hash = hash == null ? "" : hash;
            this.revision = revision;
            this.sourceId = sourceId == null ? "" : sourceId;
            this.offsetKnown = offsetKnown;
        }

        public boolean ready() {
            return state == State.READY;
        }

        /** Identity of this selection: state, hash and revision. */
        public String versionKey() {
            // For example READY with hash abc and revision 3 gives ready:abc@3.
            return state.name().toLowerCase(Locale.US) + ":" + hash + "@" + revision;
        }

        @Override
        public String toString() {
            return state.name().toLowerCase(Locale.US)
                    + (state == State.READY ? "(" + sourceId + ",hash=" + hash + ",rev=" + revision + ")" : "");
        }
    }

    /**
     * One shared instance for every no-conclusion result, with null json and revision -1.
     */
    private static final Selection PENDING =
            new Selection(State.PENDING, null, false, "", -1, "");

    private LyricTimelineAuthority() {
    }

    public static Selection pending() {
        return PENDING;
    }

    public static String hashOf(String lyricJson) {
        // Null or empty json hashes to empty, matching the empty hash of pending and none
        // selections.
        return lyricJson == null || lyricJson.isEmpty() ? "" : UnifiedLyricsStore.shortHash(lyricJson);
    }

    /** The decision function: record -> (state, display json, hash, revision, source). */
    public static Selection select(UnifiedLyricsStore.Record record, String nativeJson,
                                   boolean nativeHasTranslation) {
        return select(record, nativeJson, nativeHasTranslation, true);
    }

    /**
     * A stored timeline wins, then a stored none verdict, then native json; otherwise pending.
     */
    public static Selection select(UnifiedLyricsStore.Record record, String nativeJson,
                                   boolean nativeHasTranslation, boolean nativeOffsetKnown) {
        if (record != null && record.hasTimeline()) {
            return new Selection(State.READY, record.json, record.hasTranslation, record.lyricsHash,
                    record.revision, record.sourceId, record.offsetKnown);
        }
        // A none record keeps its revision and source but has an empty hash and null json.
        if (record != null && "none".equals(record.status)) {
            return new Selection(State.NONE, null, false, "", record.revision, record.sourceId);
        }
        // Native json gets revision -1, so LyricSyncLedger.unified() never rejects it as stale.
        if (nativeJson != null && !nativeJson.isEmpty()) {
            return new Selection(State.READY, nativeJson, nativeHasTranslation, hashOf(nativeJson), -1,
                    "", nativeOffsetKnown);
        }
        if (record != null) {
            return PENDING;
        }
        return PENDING;
    }

    public static State stateOf(UnifiedLyricsStore.Record record, String nativeJson) {
        // The translation flag does not affect the state, so false is passed.
        return select(record, nativeJson, false).state;
    }

    /**
     * Commit a stage result. Empty responses write nothing. Returns the resulting selection,
     * queried back from the store.
     */
    public static Selection commitStage(UnifiedLyricsStore store, String key, String bakedJson,
                                        boolean hasTranslation, boolean hasVerbatim,
                                        String source, boolean stale, String offsetMode) {
        if (store == null || key == null || key.isEmpty()) {
            // Nothing is written; the baked json, if any, is judged as native json.
            return select(null, bakedJson, hasTranslation);
        }
        if (bakedJson != null && !bakedJson.isEmpty()) {
            // Source defaults to stage and offset mode to off.
            store.put(key, "ok", bakedJson, hasTranslation, hasVerbatim,
                    source == null || source.isEmpty() ? "stage" : source, "stage", stale,
                    offsetMode == null ? "off" : offsetMode);
            // Re-reads the store, with the baked json as fallback if the returned record has no
            // timeline.
            return select(store.get(key), bakedJson, hasTranslation);
        }
        // An empty result writes nothing: the existing record decides, or pending if the store has
        // none.
        return select(store.get(key), null, hasTranslation);
    }

    /** Mirror a native broadcast into the store. */
    public static Selection commitNative(UnifiedLyricsStore store, String key, String bakedJson,
                                         boolean hasTranslation, String source, String offsetMode) {
        if (store == null || key == null || key.isEmpty()) {
            return select(null, bakedJson, hasTranslation);
        }
        if (bakedJson != null && !bakedJson.isEmpty()) {
            // Native writes never set the verbatim or stale flags, and the source defaults to
            // native.
            store.put(key, "ok", bakedJson, hasTranslation, false,
                    source == null || source.isEmpty() ? "native" : source, "native", false,
                    offsetMode == null ? "off" : offsetMode);
            return select(store.get(key), bakedJson, hasTranslation);
        }
        return select(store.get(key), null, hasTranslation);
    }

    /** Writes the none verdict for a song. */
    public static Selection commitNone(UnifiedLyricsStore store, String key, String source, String offsetMode) {
        if (store == null || key == null || key.isEmpty()) {
            return PENDING;
        }
        // Stored with status none and null json, so the re-read gives NONE when the store returns
        // that status.
        store.put(key, "none", null, false, false,
                source == null || source.isEmpty() ? "stage" : source, "stage", false,
                offsetMode == null ? "off" : offsetMode);
        return select(store.get(key), null, false);
    }
}
