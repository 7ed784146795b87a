/*
 * Holds process-wide state for the track the native engine is playing: which engine and output
 * session own it, the song key, the epoch, metadata, and a position anchor. bindNative, compatible
 * and handoff switch the owner and reset state when it changes. onTrack starts a track and mints
 * the epoch songKey#generation, and onPlayback moves the anchor. positionNow extrapolates from the
 * anchor through PlaybackPositionClock, and snapshot serialises it all. Mutators are synchronized
 * and most fields are volatile, so the plain getters can read without the lock.
 */
package io.github.gartarix.tingyu;

import android.os.SystemClock;

import com.getcapacitor.JSObject;

import io.github.gartarix.tingyu.minimal.cover.SkipTxLog;
import io.github.gartarix.tingyu.playback.LyricSyncLedger;

import java.util.UUID;
import java.util.function.LongSupplier;

import org.json.JSONObject;

/** Native playback track state (song identity, epoch and position anchor) shared with the rear display. */
public final class RearNativeTrack {
    /**
     * This is bumped on every state change, including each onPlayback call, so snapshot consumers
     * can put updates in order.
     */
    private static long eventRevision;
    /**
     * Non-final and package-visible, so the clock source can be swapped. Every anchor and snapshot
     * time reads it.
     */
    static LongSupplier elapsedClock = () -> SystemClock.elapsedRealtime();
    /**
     * This is random each time the class loads, which lets a consumer tell state from a new
     * process apart from an old one.
     */
    private static final String sessionId = UUID.randomUUID().toString();
    private static String engine = "none";
    private static String outputSession = "";
    private static String attempt = "";
    private static float playbackRate = 1.0F;
    private static volatile String songKey = "";
    private static volatile String title = "";
    private static volatile String artist = "";
    private static volatile String epoch = "";
    /**
     * reset() never clears this, so epochs keep rising within the process. Replaying the same song
     * after a reset still yields a new epoch.
     */
    private static volatile long generation = 0L;
    private static volatile long durationMs = 0L;
    /**
     * positionMs is the position at elapsed time anchorAt, and it is extrapolated from there while
     * playing.
     */
    private static volatile long positionMs = 0L;
    private static volatile long anchorAt = 0L;
    private static volatile boolean playing = false;
    private static volatile boolean buffering = false;
    private static volatile long updatedAt = 0L;
    /**
     * This tracks the last play state, so the audio-playing log fires only when playback starts.
     */
    private static boolean wasPlayingForLog = false;

    private RearNativeTrack() {
    }

    /**
     * Same engine and session keeps the state and only hands the key to onTrack. Anything else
     * resets first, and since reset clears songKey, onTrack then starts a fresh track.
     */
    public static synchronized void bindNative(String outputSession, String songKey, JSObject meta) {
        if (!"media3".equals(engine) || !RearNativeTrack.outputSession.equals(outputSession)) {
            reset();
            engine = "media3";
            RearNativeTrack.outputSession = outputSession;
        }
        onTrack(songKey, meta);
    }

    /**
     * A handoff for another session is ignored. After it the engine is no longer "media3", so
     * onPlayback updates are dropped.
     */
    public static synchronized void handoff(String outputSession) {
        if (!RearNativeTrack.outputSession.equals(outputSession)) {
            return;
        }
        reset();
        engine = "handoff";
        RearNativeTrack.outputSession = outputSession;
    }

    /**
     * A change of attempt alone also resets, so a retry in the same session starts from clean
     * state. No metadata is passed on.
     */
    public static synchronized void compatible(String outputSession, String songKey, String attempt) {
        if (!"compatible".equals(engine) || !RearNativeTrack.outputSession.equals(outputSession)
                || !RearNativeTrack.attempt.equals(attempt)) {
            reset();
            engine = "compatible";
            RearNativeTrack.outputSession = outputSession;
            RearNativeTrack.attempt = attempt;
        }
        onTrack(songKey, null);
    }

    public static synchronized void releaseCompatible(String outputSession) {
        if ("compatible".equals(engine) && RearNativeTrack.outputSession.equals(outputSession)) {
            reset();
        }
    }

    /**
     * This only acts while media3 owns this session.
     */
    public static synchronized void repeatNative(String outputSession, String songKey, JSObject meta) {
        if ("media3".equals(engine) && RearNativeTrack.outputSession.equals(outputSession)) {
            // Clearing the key forces onTrack to treat the repeat as a new track.
            RearNativeTrack.songKey = "";
            onTrack(songKey, meta);
        }
    }

    public static synchronized void onTrack(String songKey, JSObject meta) {
        if (songKey == null) {
            songKey = "";
        }
        // The same key only merges metadata. The epoch, position and generation stay as they are.
        if (songKey.equals(RearNativeTrack.songKey)) {
            if (meta != null) {
                applyMeta(meta);
            }
            return;
        }
        String previousKey = RearNativeTrack.songKey;
        RearNativeTrack.songKey = songKey;
        title = "";
        artist = "";
        playbackRate = 1.0F;
        generation += 1L;
        eventRevision += 1L;
        // The ledger gets the same songKey#generation value that is stored in epoch just below.
        LyricSyncLedger.get().track(songKey, songKey + "#" + generation);
        RearHostUpdates.changed();
        epoch = songKey + "#" + generation;
        positionMs = 0L;
        anchorAt = elapsedClock.getAsLong();
        durationMs = 0L;
        playing = false;
        wasPlayingForLog = false;
        buffering = false;
        updatedAt = System.currentTimeMillis();
        if (meta != null) {
            applyMeta(meta);
        }
        SkipTxLog.engineTrackChangedInternal(previousKey, songKey);
    }

    /**
     * Empty strings and non-positive durations never overwrite, so partial metadata keeps the
     * values from earlier calls.
     */
    private static void applyMeta(JSObject meta) {
        String newTitle = meta.optString("title", "");
        String newArtist = meta.optString("artist", "");
        long newDurationMs = meta.optLong("durationMs", 0L);
        if (!newTitle.isEmpty()) {
            title = newTitle;
        }
        if (!newArtist.isEmpty()) {
            artist = newArtist;
        }
        if (newDurationMs > 0L) {
            durationMs = newDurationMs;
        }
    }

    public static synchronized void onPlayback(boolean playing, long positionMs) {
        onPlayback(playing, positionMs, playbackRate);
    }

    /**
     * Updates are ignored unless media3 owns a track. A negative position means unknown and leaves
     * the anchor as it is.
     */
    public static synchronized void onPlayback(boolean playing, long positionMs, float rate) {
        if (songKey.isEmpty() || !"media3".equals(engine)) {
            return;
        }
        // Notify the host only on play state, rate or a position jump beyond 300 ms.
        boolean changed = playing != RearNativeTrack.playing
                || Math.abs(rate - playbackRate) > 0.001F
                || (positionMs >= 0L && Math.abs(positionMs - positionNow()) > 300L);
        // A non-finite or non-positive rate is stored as 1.0. The change test above still used the
        // raw value.
        playbackRate = !Float.isFinite(rate) || !(rate > 0.0F) ? 1.0F : rate;
        eventRevision += 1L;
        if (positionMs >= 0L) {
            RearNativeTrack.positionMs = positionMs;
            anchorAt = elapsedClock.getAsLong();
        }
        RearNativeTrack.playing = playing;
        updatedAt = System.currentTimeMillis();
        if (changed) {
            RearHostUpdates.changed();
        }
        // This logs only on the move into playing while not buffering.
        if (playing && !buffering && !wasPlayingForLog) {
            SkipTxLog.engineAudioPlaying(songKey);
        }
        wasPlayingForLog = playing;
    }

    /**
     * A repeated value is a no-op. Unlike onPlayback, this is not limited to any engine.
     */
    public static synchronized void onBuffering(boolean buffering) {
        if (RearNativeTrack.buffering == buffering) {
            return;
        }
        RearNativeTrack.buffering = buffering;
        eventRevision += 1L;
        RearHostUpdates.changed();
        SkipTxLog.engineBuffering(songKey, buffering);
    }

    public static boolean isBuffering() {
        return buffering;
    }

    public static synchronized void onDuration(long durationMs) {
        if (durationMs > 0L) {
            RearNativeTrack.durationMs = durationMs;
        }
    }

    public static String songKey() {
        return songKey;
    }

    public static String epoch() {
        return epoch;
    }

    public static long generation() {
        return generation;
    }

    public static boolean hasTrack() {
        return !songKey.isEmpty();
    }

    public static synchronized long positionNow() {
        return PlaybackPositionClock.at(playing, positionMs, anchorAt, elapsedClock.getAsLong(), durationMs,
                playbackRate);
    }

    public static synchronized JSONObject snapshot() {
        JSONObject result = new JSONObject();
        try {
            long position = positionNow();
            // Only the reported positionMs is clamped to a known duration. The anchor fields stay
            // raw, so receivers can extrapolate for themselves.
            long clamped = durationMs > 0L && position > durationMs ? durationMs : position;
            result.put("songKey", songKey);
            LyricSyncLedger.get().ownership(engine, outputSession);
            result.put("engine", engine).put("outputSessionId", outputSession).put("requestId", attempt);
            result.put("sessionId", sessionId).put("eventRevision", eventRevision);
            result.put("anchorPositionMs", positionMs).put("anchorElapsedMs", anchorAt)
                    .put("capturedAtElapsedMs", elapsedClock.getAsLong()).put("playbackRate", playbackRate);
            result.put("epoch", epoch);
            result.put("generation", generation);
            result.put("title", title);
            result.put("artist", artist);
            result.put("durationMs", Math.max(0L, durationMs));
            result.put("positionMs", Math.max(0L, clamped));
            result.put("playing", playing);
            result.put("buffering", buffering);
            result.put("sentAtMs", System.currentTimeMillis());
            result.put("updatedAtMs", updatedAt);
        } catch (Exception ignored) {
        }
        return result;
    }

    public static synchronized void clear() {
        reset();
    }

    /**
     * generation, sessionId, playbackRate and wasPlayingForLog survive this. onTrack resets the
     * rate and the log flag when the next track begins.
     */
    static synchronized void reset() {
        RearHostUpdates.changed();
        eventRevision += 1L;
        engine = "none";
        outputSession = "";
        attempt = "";
        LyricSyncLedger.get().track("", "");
        songKey = "";
        title = "";
        artist = "";
        epoch = "";
        durationMs = 0L;
        positionMs = 0L;
        anchorAt = 0L;
        playing = false;
        buffering = false;
        updatedAt = 0L;
    }
}
