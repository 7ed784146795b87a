/*
 * A process-wide queue that decides what plays after a track ends under sequence, loop-all,
 * repeat-one and shuffle modes. One lock guards all state. Each replace or mode change bumps a
 * generation, which every Step carries so callers can spot decisions made against an older queue.
 * In shuffle with loopAll the queue holds the current round. advance and lookahead peek into a
 * following round built on demand, and observeCurrent swaps that round in once the last track
 * gives way to a new song.
 */
package io.github.gartarix.tingyu.playback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativePlaylist {
    public enum Mode {
        SEQUENCE,
        LOOP_ALL,
        REPEAT_ONE,
        SHUFFLE
    }
    public enum Outcome { ADVANCE, REPEAT_CURRENT, END }

    /**
     * Immutable track record. Null strings become empty, and the nine-argument constructor uses an
     * empty source id.
     */
    public static final class Track {
        public final String songKey, providerId, mediaId, title, artist, album, artwork, providerData;
        public final String sourceId;
        public final long durationMs;
        public Track(String songKey, String providerId, String mediaId, String title, String artist, String album, long durationMs, String artwork, String providerData) {
            this(songKey, providerId, mediaId, title, artist, album, durationMs, artwork, providerData, "");
        }
        public Track(String songKey, String providerId, String mediaId, String title, String artist, String album, long durationMs, String artwork, String providerData, String sourceId) {
            this.songKey = songKey == null ? "" : songKey;
            this.providerId = providerId == null ? "" : providerId;
            this.mediaId = mediaId == null ? "" : mediaId;
            this.title = title == null ? "" : title;
            this.artist = artist == null ? "" : artist;
            this.album = album == null ? "" : album;
            this.durationMs = durationMs;
            this.artwork = artwork == null ? "" : artwork;
            this.providerData = providerData == null ? "" : providerData;
            this.sourceId = sourceId == null ? "" : sourceId;
        }
        public boolean prefersLx() { return SourceRouting.prefersLx(sourceId); }
        public boolean prefersOriginal() { return SourceRouting.prefersOriginal(sourceId, providerId); }
        /** 描述该曲目的来源路由 */
        public String routing() { return SourceRouting.describe(sourceId, providerId, null); }
        @Override public String toString() {
            return "Track{" + songKey + "," + providerId + "," + mediaId + (sourceId.isEmpty() ? "" : "," + sourceId) + "}";
        }
    }

    /**
     * One advance decision. The track is null and the index -1 when there is none, and after a
     * shuffle wrap index 0 refers to the following round, not the current list.
     */
    public static final class Step {
        public final Outcome outcome;
        public final Track track;
        public final int index;
        public final long generation;
        Step(Outcome outcome, Track track, int index, long generation) {
            this.outcome = outcome;
            this.track = track;
            this.index = index;
            this.generation = generation;
        }
        public boolean hasTrack() { return track != null; }
    }

    private static final NativePlaylist INSTANCE = new NativePlaylist();
    private final Object lock = new Object();
    /**
     * Replaced wholesale by an unmodifiable copy, never edited in place.
     */
    private List<Track> tracks = Collections.emptyList();
    /** 最近离开的歌 */
    private Track previous;
    private Mode mode = Mode.SEQUENCE;
    private boolean loopAll;
    /**
     * Counts replace and setMode calls; it starts at 0 and only increases until resetForTest.
     */
    private long generation;
    private long syncedAt;
    private String origin = "none";
    /** 延迟生成的下一轮 shuffle 顺序 */
    private List<Track> nextRound;
    /** 最近一次观察到的 songKey，用于检测 shuffle 轮的环绕 */
    private String observedKey = "";

    private NativePlaylist() {}

    public static NativePlaylist get() { return INSTANCE; }

    /**
     * Returns the singleton to its initial state, including generation 0 and no cached round.
     */
    public static void resetForTest() {
        NativePlaylist state = INSTANCE;
        synchronized (state.lock) {
            state.tracks = Collections.emptyList();
            state.previous = null;
            state.mode = Mode.SEQUENCE;
            state.loopAll = false;
            state.generation = 0;
            state.syncedAt = 0;
            state.origin = "none";
            state.nextRound = null;
            state.observedKey = "";
        }
    }

    public long replace(List<Track> orderedTracks, Mode nextMode, boolean nextLoopAll, long timestamp, String requestOrigin) {
        return replace(orderedTracks, nextMode, nextLoopAll, timestamp, requestOrigin, null);
    }

    /** 替换队列；{@code previous} 为刚离开的歌，不参与队列的步进。 */
    public long replace(List<Track> orderedTracks, Mode nextMode, boolean nextLoopAll, long timestamp, String requestOrigin, Track previous) {
        // Copies the list so the caller's later edits do not reach the queue, and turns a null
        // list into an empty one. The cached next round is dropped because it was built from the
        // old list.
        synchronized (lock) {
            tracks = orderedTracks == null
                ? Collections.<Track>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(orderedTracks));
            this.previous = previous;
            nextRound = null;
            mode = nextMode == null ? Mode.SEQUENCE : nextMode;
            loopAll = nextLoopAll;
            syncedAt = timestamp;
            origin = requestOrigin == null ? "none" : requestOrigin;
            generation++;
            return generation;
        }
    }

    /** 刚离开的歌 */
    public Track previous() { synchronized (lock) { return previous; } }

    /**
     * Bumps the generation but keeps the tracks and the cached next round.
     */
    public long setMode(Mode nextMode, boolean nextLoopAll) {
        synchronized (lock) {
            mode = nextMode == null ? Mode.SEQUENCE : nextMode;
            loopAll = nextLoopAll;
            generation++;
            return generation;
        }
    }

    public long generation() { synchronized (lock) { return generation; } }
    public int size() { synchronized (lock) { return tracks.size(); } }
    public Mode mode() { synchronized (lock) { return mode; } }
    public boolean loopAll() { synchronized (lock) { return loopAll; } }
    public long syncedAt() { synchronized (lock) { return syncedAt; } }
    public String origin() { synchronized (lock) { return origin; } }
    public boolean isEmpty() { synchronized (lock) { return tracks.isEmpty(); } }
    public boolean contains(String songKey) {
        if (songKey == null || songKey.isEmpty()) return false;
        synchronized (lock) {
            for (Track track : tracks) if (songKey.equals(track.songKey)) return true;
            return false;
        }
    }
    /** 队列中该歌曲的封面；无则为空 */
    public String artworkFor(String songKey) {
        if (songKey == null || songKey.isEmpty()) return "";
        synchronized (lock) {
            for (Track track : tracks) if (songKey.equals(track.songKey)) return track.artwork;
            return "";
        }
    }

    public Track at(int index) {
        synchronized (lock) { return index < 0 || index >= tracks.size() ? null : tracks.get(index); }
    }

    public Track trackFor(String songKey) {
        int index = indexOf(songKey);
        return index < 0 ? null : at(index);
    }

    /**
     * Returns the first match by songKey, so duplicate keys resolve to the earliest position; a
     * null or empty key gives -1.
     */
    public int indexOf(String songKey) {
        if (songKey == null || songKey.isEmpty()) return -1;
        synchronized (lock) {
            for (int i = 0; i < tracks.size(); i++) if (tracks.get(i).songKey.equals(songKey)) return i;
            return -1;
        }
    }

    /**
     * Returns 0 for an unknown key; for example, 5 tracks with the key at index 1 leave 3. indexOf
     * locks the same monitor again, which Java allows.
     */
    public int remainingAfter(String songKey) {
        synchronized (lock) {
            int index = indexOf(songKey);
            if (index < 0) return 0;
            return Math.max(0, tracks.size() - index - 1);
        }
    }

    public Step advance(String endedSongKey) {
        synchronized (lock) {
            if (tracks.isEmpty()) return new Step(Outcome.END, null, -1, generation);
            // Repeat-one returns the ended track itself, or a null track and -1 when the key is
            // not in the queue.
            if (mode == Mode.REPEAT_ONE) {
                int index = indexOf(endedSongKey);
                return new Step(Outcome.REPEAT_CURRENT, index >= 0 ? tracks.get(index) : null, index, generation);
            }
            int current = indexOf(endedSongKey);
            // An ended key outside the queue ends playback rather than guessing a position.
            if (current < 0) return new Step(Outcome.END, null, -1, generation);
            int nextIndex = current + 1;
            if (nextIndex < tracks.size()) return new Step(Outcome.ADVANCE, tracks.get(nextIndex), nextIndex, generation);
            if (mode == Mode.LOOP_ALL || (mode == Mode.SHUFFLE && loopAll)) {
                // A single looping track reports REPEAT_CURRENT rather than ADVANCE.
                if (tracks.size() == 1) return new Step(Outcome.REPEAT_CURRENT, tracks.get(0), 0, generation);
                // loop-all wraps to the list head; shuffle continues with the next round
                return mode == Mode.SHUFFLE
                    ? new Step(Outcome.ADVANCE, followingRound().get(0), 0, generation)
                    : new Step(Outcome.ADVANCE, tracks.get(0), 0, generation);
            }
            return new Step(Outcome.END, null, -1, generation);
        }
    }

    /**
     * True under repeat-one even for an unknown key, which matches advance returning
     * REPEAT_CURRENT there; in other modes the key must be queued.
     */
    public boolean canDecide(String endedSongKey) {
        synchronized (lock) { return !tracks.isEmpty() && (mode == Mode.REPEAT_ONE || indexOf(endedSongKey) >= 0); }
    }

    /**
     * Returns the track offset places from the current one, and the offset may be negative.
     * Out-of-range targets give null unless the mode loops.
     */
    public Track lookahead(String currentSongKey, int offset) {
        synchronized (lock) {
            int current = indexOf(currentSongKey);
            if (current < 0) return null;
            int targetIndex = current + offset;
            if (targetIndex < 0 || targetIndex >= tracks.size()) {
                if (mode != Mode.LOOP_ALL && !(mode == Mode.SHUFFLE && loopAll)) return null;
                if (tracks.isEmpty()) return null;
                // shuffle + loopAll: continue along the following rounds just like advance
                if (mode == Mode.SHUFFLE && targetIndex >= tracks.size()) {
                    List<Track> round = followingRound();
                    int into = targetIndex - tracks.size();
                    // walk forward round by round until the offset lands inside a round
                    while (into >= round.size()) {
                        into -= round.size();
                        round = ShuffleCycle.next(round);
                    }
                    return round.get(into);
                }
                // Loop-all and negative shuffle targets wrap by modulo; with 4 tracks, a target of
                // -1 gives 3 and a target of 5 gives 1.
                targetIndex %= tracks.size();
                if (targetIndex < 0) targetIndex += tracks.size();
            }
            return tracks.get(targetIndex);
        }
    }

    /** shuffle 当前轮之后的一轮；生成一次后缓存，直到队列变化 */
    private List<Track> followingRound() {
        // Every caller already holds the lock, so the cache is read and filled under it.
        if (nextRound == null) nextRound = ShuffleCycle.next(tracks);
        return nextRound;
    }

    /** 观察当前歌曲；在 shuffle + loopAll 下，从上一轮末尾切换到新歌时推进到下一轮。返回是否推进。 */
    public boolean observeCurrent(String songKey) {
        return observeCurrent(songKey, true);
    }

    /** {@code inOrderAdvance} 为 false 时，仅当新歌是下一轮首项才推进。 */
    public boolean observeCurrent(String songKey, boolean inOrderAdvance) {
        synchronized (lock) {
            boolean advanced = false;
            // The round can roll only on a real change of song to a queued key, in shuffle with
            // loopAll, and with more than one track.
            if (songKey != null && !songKey.equals(observedKey) && contains(songKey)
                && mode == Mode.SHUFFLE && loopAll && tracks.size() > 1) {
                // A wrap counts only when the song observed before was the last track of the
                // current round.
                String wrapBoundary = tracks.get(tracks.size() - 1).songKey;
                // With inOrderAdvance false, a jump from the last track to anything but the
                // following round's first song does not roll the round.
                if (observedKey.equals(wrapBoundary)
                    && (inOrderAdvance || songKey.equals(followingRound().get(0).songKey))) {
                    // 刚离开的歌记为 previous，下一轮成为当前队列
                    previous = trackFor(observedKey);
                    tracks = Collections.unmodifiableList(new ArrayList<>(followingRound()));
                    nextRound = null;
                    advanced = true;
                }
            }
            // Updated on every call, so the next call compares against this song.
            observedKey = songKey == null ? "" : songKey;
            return advanced;
        }
    }

    /** 当前队列的 songKey 顺序 */
    public JSONArray orderKeys() {
        synchronized (lock) {
            JSONArray keys = new JSONArray();
            for (Track track : tracks) keys.put(track.songKey);
            return keys;
        }
    }

    /**
     * The mode is lowercased with a fixed locale so its name does not change with the device
     * locale; a JSON failure yields an empty object.
     */
    public JSONObject snapshot() {
        synchronized (lock) {
            try {
                return new JSONObject()
                    .put("size", tracks.size())
                    .put("mode", mode.name().toLowerCase(Locale.US))
                    .put("loopAll", loopAll)
                    .put("generation", generation)
                    .put("syncedAt", syncedAt)
                    .put("origin", origin);
            } catch (Exception error) {
                return new JSONObject();
            }
        }
    }
}
