package io.github.gartarix.tingyu.playback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One coherent lyric lifecycle per track.
 *
 * Keyed by song key. Every lyric event is recorded against its lifecycle;
 * a set of bounded checks then turns the ledger into a short list of
 * health codes:
 *
 *   - chain-broken: the most recent tracks were planned but never settled;
 *   - prefetch-stalled: none of the last three tracks was fetched ahead;
 *   - fetch-failed: the lyric fetch failed for some tracks;
 *   - ready-not-delivered: lyrics were ready for a played track, but the
 *     session never carried them;
 *   - ready-not-published: lyrics were ready for a played track, but the
 *     public carrier never published them;
 *   - song-missing: the lyric source had no lyric for some tracks.
 *
 * Bounded to {@value #CAPACITY} lifecycles; the oldest is evicted first.
 */
public final class LyricChainLedger {
    /**
     * When a put pushes the size above this, the eldest entry is evicted.
     */
    public static final int CAPACITY = 50;

    public enum Outcome { PLANNED, READY, NONE, FAILED }

    /** One track's lyric lifecycle. */
    public static final class Entry {
        public final int seq;
        public final String songKey;
        public int generation;
        public boolean everAhead;      // planned ahead of playback
        public boolean played;         // was it ever the current song
        public Outcome outcome = Outcome.PLANNED;
        public String source = "";
        public int lines;
        public boolean rearDelivered;          // session carried lyrics
        public boolean sessionPublished;       // the public carrier published lyrics
        public int chars;

        Entry(int seq, String songKey, int generation) {
            this.seq = seq;
            this.songKey = songKey;
            this.generation = generation;
        }

        @Override
        public String toString() {
            return "#" + seq + " " + PlaybackDiagnostics.anonKey(songKey)
                    + " gen=" + generation
                    + " ahead=" + everAhead
                    + " played=" + played
                    + " " + outcome + (source.isEmpty() ? "" : "/" + source)
                    + " lines=" + lines
                    + " rear=" + rearDelivered
                    + " session=" + sessionPublished;
        }
    }

    /**
     * Insertion order, not access order. Re-planning or updating an existing key does not move it,
     * so eviction and the "tail" checks follow first-seen order.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>(16, 0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest) {
            return size() > CAPACITY;
        }
    };
    /**
     * Numbers are never reused after eviction. They restart only on clear().
     */
    private int sequence;

    /** A plan exists for the track at this generation. */
    public synchronized void planned(String songKey, int generation, boolean ahead) {
        if (songKey == null || songKey.isEmpty()) return;
        Entry entry = entries.get(songKey);
        if (entry == null) {
            entry = new Entry(++sequence, songKey, generation);
            entries.put(songKey, entry);
        }
        entry.generation = generation;
        // Both flags are sticky. A track planned ahead and later planned as current has both set.
        // Generation always takes the latest value.
        if (ahead) entry.everAhead = true; else entry.played = true;
    }

    /** The shared fetch settled with this outcome. */
    public synchronized void outcome(String songKey, Outcome outcome, String source, int lines) {
        Entry entry = entries.get(songKey);
        // An outcome for an unseen key creates an entry at generation 0, with neither ahead nor
        // played set.
        if (entry == null) {
            entry = new Entry(++sequence, songKey, 0);
            entries.put(songKey, entry);
        }
        entry.outcome = outcome;
        if (source != null && !source.isEmpty()) entry.source = source;
        entry.lines = Math.max(0, lines);
    }

    /** Lyrics were delivered to the session for this track. */
    public synchronized void rearDelivered(String songKey, int lines) {
        Entry entry = entries.get(songKey);
        // Unknown or already evicted keys are ignored here; no entry is created.
        if (entry == null) return;
        entry.rearDelivered = true;
        // A non-positive count keeps the line count from the outcome.
        if (lines > 0) entry.lines = lines;
    }

    /** The public carrier holds attached lyrics for this track. */
    public synchronized void sessionPublished(String songKey, int chars) {
        Entry entry = entries.get(songKey);
        // As with rear delivery, unknown keys are ignored.
        if (entry == null) return;
        entry.sessionPublished = true;
        entry.chars = Math.max(0, chars);
    }

    public synchronized void clear() {
        entries.clear();
        sequence = 0;
    }

    public synchronized int size() { return entries.size(); }

    public synchronized Entry entryForTest(String songKey) { return entries.get(songKey); }

    public synchronized List<Entry> entriesForTest() {
        // The list is a copy, but its Entry objects are the live ledger entries.
        return new ArrayList<>(entries.values());
    }

    /**
     * Health codes in a fixed order, stable for matching.
     * Empty = the chain behaved coherently as far as recorded.
     */
    public synchronized List<String> classify() {
        List<String> out = new ArrayList<>();
        List<Entry> ordered = new ArrayList<>(entries.values());
        int broken = 0;
        int missing = 0;
        int failed = 0;
        int notDelivered = 0;
        int notPublished = 0;
        for (Entry entry : ordered) {
            if (entry.outcome == Outcome.NONE) missing++;
            if (entry.outcome == Outcome.FAILED) failed++;
            // Ready lyrics count as undelivered or unpublished only for tracks that were the
            // current song.
            if (entry.outcome == Outcome.READY && entry.played) {
                if (!entry.rearDelivered) notDelivered++;
                if (!entry.sessionPublished) notPublished++;
            }
        }
        // Tail that planned but never settled = the chain broke at the end.
        for (int i = ordered.size() - 1; i >= 0; i--) {
            if (ordered.get(i).outcome == Outcome.PLANNED) broken++;
            else break;
        }
        if (broken >= 2) out.add("chain-broken:" + broken);
        // Prefetch stalled: recent items exist but none was ever planned ahead.
        int tail = Math.min(3, ordered.size());
        // Needs at least three entries; a shorter ledger never reports a stall.
        if (tail == 3) {
            boolean anyAhead = false;
            for (int i = ordered.size() - tail; i < ordered.size(); i++) {
                if (ordered.get(i).everAhead) { anyAhead = true; break; }
            }
            if (!anyAhead) out.add("prefetch-stalled");
        }
        // Append order is part of the output contract: broken, stalled, failed, not delivered, not
        // published, missing.
        if (failed > 0) out.add("fetch-failed:" + failed);
        if (notDelivered > 0) out.add("ready-not-delivered:" + notDelivered);
        if (notPublished > 0) out.add("ready-not-published:" + notPublished);
        if (missing > 0) out.add("song-missing:" + missing);
        return out;
    }

    public synchronized boolean healthy() {
        // Upstream misses stay out of this aggregation.
        for (String code : classify()) {
            // Any code other than song-missing makes the ledger unhealthy.
            if (!code.startsWith("song-missing")) return false;
        }
        return true;
    }

    /** Compact lifecycle summary. */
    public synchronized String describe() {
        int ready = 0;
        int none = 0;
        int failed = 0;
        int planned = 0;
        for (Entry entry : entries.values()) {
            switch (entry.outcome) {
                case READY: ready++; break;
                case NONE: none++; break;
                case FAILED: failed++; break;
                // PLANNED falls through to the default case.
                default: planned++; break;
            }
        }
        return "lyricLedger=" + entries.size() + "/" + CAPACITY
                + " ready=" + ready + " none=" + none + " failed=" + failed + " planned=" + planned
                + " codes=" + (classify().isEmpty() ? "ok" : String.join(",", classify()));
    }
}
