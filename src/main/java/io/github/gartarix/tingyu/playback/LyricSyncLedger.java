/*
 * Keeps one process-wide, lock-guarded record of where the current song's lyrics stand at each end
 * (the unified selection, the stage, the island and the rear renderer), plus playback session,
 * clock source, output ownership and user offset. track() sets the current song and epoch and
 * clears per-song progress when either changes. The song-scoped recorders pass through accept(),
 * which drops and counts events for any other song or epoch. verdict() checks the shared fields in
 * a fixed order and names the first broken link. describe() renders every field into one
 * diagnostic line ending with that verdict, and each public method locks the single instance, so a
 * reading sees one consistent set of fields.
 */
package io.github.gartarix.tingyu.playback;

import java.util.Locale;

/**
 * Live alignment ledger for end-to-end playback diagnostics.
 */
public final class LyricSyncLedger {
    private static final LyricSyncLedger INSTANCE = new LyricSyncLedger();

    /**
     * Counts rejected events: those for a song or epoch other than the tracked one, and unified
     * selections older than the stored revision; track() never resets it.
     */
    private long staleEvents;
    /**
     * What the rear last reported rendering, stored even when the event is rejected, so describe()
     * can show it beside a different tracked song.
     */
    private String renderedSong = "";
    private String renderedEpoch = "";
    private String clockSource = "unknown";
    private String outputEngine = "none";
    private String outputLease = "";
    private long ownershipChanges;
    private String songKey = "";
    private String epoch = "";
    private String unifiedState = "pending";
    private String unifiedHash = "";
    /**
     * -1 means no stored revision; native selections also carry -1.
     */
    private int unifiedRevision = -1;
    private String unifiedSource = "";

    private String islandHash = "";
    private long islandPublishedAtMs = 0L;
    private int islandPublishes = 0;

    private String rearEpoch = "";
    private String rearHash = "";
    private int rearLines = 0;
    private long rearDeliveredAtMs = 0L;
    private long rearAppliedAtMs = 0L;
    private long rearHeartbeatAtMs = 0L;
    /**
     * Stays -1 until rearAppliedAt() records a position, which is clamped to 0 or more.
     */
    private long rearAppliedPosMs = -1L;
    private int rearDeliveries = 0;
    private boolean rearSleeping = false;
    private boolean rearExpected = true;
    private boolean rearCameraOwned = false;
    /**
     * Until rearContext() sets this, verdict() skips the disabled, camera-owned and sleeping
     * checks, so rearExpected's default of true only matters afterwards.
     */
    private boolean rearContextKnown;
    /**
     * Set by any rearSleeping() call; lets verdict() and describe() tell a reported false apart
     * from never having heard.
     */
    private boolean rearSleepReported = false;

    private String stageHash = "";
    private long stagePublishedAtMs = 0L;

    private long offsetMs = 0L;
    private boolean sessionActive = false;
    private long sessionStateAtMs = 0L;
    private long positionMs = 0L;
    private long durationMs = 0L;
    private boolean playing = false;

    public static LyricSyncLedger get() {
        return INSTANCE;
    }

    private LyricSyncLedger() {
    }

    public synchronized void clockSource(String source) {
        this.clockSource = source;
    }

    /**
     * Counts a handoff only when engine or lease differs; repeating the same pair leaves
     * ownershipChanges unchanged.
     */
    public synchronized void ownership(String engine, String leaseToken) {
        if (!this.outputEngine.equals(engine) || !this.outputLease.equals(leaseToken)) {
            this.outputEngine = engine;
            this.outputLease = leaseToken;
            this.ownershipChanges++;
        }
    }

    /**
     * Null song or epoch becomes empty. A change to either clears lyric progress on every end but
     * keeps heartbeat, sleep and context flags, session state, offset and staleEvents.
     */
    public synchronized void track(String songKey, String epoch) {
        String normalizedSong = songKey == null ? "" : songKey;
        String normalizedEpoch = epoch == null ? "" : epoch;
        if (!normalizedSong.equals(this.songKey) || !normalizedEpoch.equals(this.epoch)) {
            this.songKey = normalizedSong;
            this.unifiedState = "pending";
            this.unifiedHash = "";
            this.unifiedRevision = -1;
            this.unifiedSource = "";
            this.islandHash = "";
            this.islandPublishes = 0;
            this.rearHash = "";
            this.rearLines = 0;
            this.rearDeliveries = 0;
            this.rearEpoch = "";
            this.stageHash = "";
            this.stagePublishedAtMs = 0L;
            this.rearAppliedAtMs = 0L;
            this.rearDeliveredAtMs = 0L;
            this.islandPublishedAtMs = 0L;
            this.rearAppliedPosMs = -1L;
        }
        this.epoch = normalizedEpoch;
    }

    public synchronized void unified(String songKey, LyricTimelineAuthority.Selection selection) {
        if (selection == null || !accept(songKey, null)) {
            return;
        }
        // Only a non-negative revision older than the stored one is rejected. A native selection
        // (revision -1) always passes and sets the stored revision back to -1: stored 3, incoming
        // 2 is counted stale, while incoming -1 replaces it.
        if (selection.revision >= 0 && selection.revision < this.unifiedRevision) {
            this.staleEvents++;
            return;
        }
        this.unifiedState = selection.state.name().toLowerCase(Locale.US);
        this.unifiedHash = selection.hash;
        this.unifiedRevision = selection.revision;
        this.unifiedSource = selection.sourceId;
    }

    public synchronized void stagePublished(String songKey, String lyricsHash, long atMs) {
        if (!accept(songKey, null)) {
            return;
        }
        this.stageHash = lyricsHash == null ? "" : lyricsHash;
        this.stagePublishedAtMs = atMs;
    }

    public synchronized void islandPublished(String songKey, String lyricsHash, long atMs) {
        if (!accept(songKey, null)) {
            return;
        }
        // A new or null hash restarts the count, so islandPublishes counts consecutive publishes
        // of one hash; a null hash is stored as empty with count 1.
        if (lyricsHash == null || !lyricsHash.equals(this.islandHash)) {
            this.islandPublishes = 0;
        }
        this.islandHash = lyricsHash == null ? "" : lyricsHash;
        this.islandPublishedAtMs = atMs;
        this.islandPublishes++;
    }

    public synchronized void rearDelivered(String songKey, String lyricsEpoch,
            String lyricsHash, int lineCount, long atMs) {
        if (!accept(songKey, lyricsEpoch)) {
            return;
        }
        // A delivery without an epoch skips the epoch check in accept() and leaves rearEpoch
        // empty.
        this.rearEpoch = lyricsEpoch == null ? "" : lyricsEpoch;
        // The delivery count restarts on a new hash; null compares unequal, is stored as empty and
        // restarts it too.
        if (!this.rearHash.equals(lyricsHash)) {
            this.rearHash = lyricsHash == null ? "" : lyricsHash;
            this.rearDeliveries = 0;
        }
        this.rearLines = Math.max(0, lineCount);
        this.rearDeliveredAtMs = atMs;
        this.rearDeliveries++;
    }

    public synchronized void rearApplied(String songKey, String renderedEpoch, long atMs) {
        // Recorded before the accept() check, so describe() shows what the rear holds even when
        // that is another song or epoch.
        this.renderedSong = songKey == null ? "" : songKey;
        this.renderedEpoch = renderedEpoch == null ? "" : renderedEpoch;
        if (!accept(songKey, renderedEpoch)) {
            return;
        }
        this.rearAppliedAtMs = atMs;
        // Max keeps the heartbeat from moving backward on a late receipt.
        this.rearHeartbeatAtMs = Math.max(this.rearHeartbeatAtMs, atMs);
        // An empty epoch keeps whatever rearEpoch rearDelivered() set.
        if (renderedEpoch != null && !renderedEpoch.isEmpty()) {
            this.rearEpoch = renderedEpoch;
        }
    }

    /**
     * Position-aware render receipt by rear: records the applied line's position in addition to the
     * render time.
     */
    public synchronized void rearAppliedAt(String songKey, String songEpoch,
            long posMs, long atMs) {
        this.renderedSong = songKey == null ? "" : songKey;
        this.renderedEpoch = songEpoch == null ? "" : songEpoch;
        if (!accept(songKey, songEpoch)) {
            return;
        }
        // Repeats the accept() check, which passes because nothing changed under the lock; on a
        // rejection only the first check runs, so staleEvents grows by one.
        rearApplied(songKey, songEpoch, atMs);
        this.rearAppliedPosMs = Math.max(0L, posMs);
    }

    /**
     * A rear liveness signal; it can move while what the rear shows does not.
     */
    public synchronized void rearHeartbeat(long atMs) {
        // Assigned directly, unlike the max used by the receipt and sleep recorders.
        this.rearHeartbeatAtMs = atMs;
    }

    public synchronized void rearSleeping(boolean sleeping, long atMs) {
        this.rearSleeping = sleeping;
        this.rearSleepReported = true;
        this.rearHeartbeatAtMs = Math.max(this.rearHeartbeatAtMs, atMs);
    }

    public synchronized void offset(long userOffsetMs) {
        this.offsetMs = userOffsetMs;
    }

    public synchronized void session(boolean active, boolean playing, long positionMs, long durationMs,
                                     long observedAtMs) {
        this.sessionActive = active;
        this.playing = playing;
        this.positionMs = Math.max(0L, positionMs);
        this.durationMs = Math.max(0L, durationMs);
        this.sessionStateAtMs = observedAtMs;
    }

    /**
     * Shares rearSleeping with rearSleeping(), so whichever was called last decides; only
     * rearSleeping() sets rearSleepReported.
     */
    public synchronized void rearContext(boolean expected, boolean cameraOwned, boolean sleeping) {
        this.rearContextKnown = true;
        this.rearExpected = expected;
        this.rearCameraOwned = cameraOwned;
        this.rearSleeping = sleeping;
    }

    /**
     * Null and empty song keys both fail. A null epoch means there is nothing to compare, so only
     * the song must match. Each failure adds one to staleEvents.
     */
    private boolean accept(String songKey, String epoch) {
        boolean ok = songKey != null && !songKey.isEmpty()
                && songKey.equals(this.songKey)
                && (epoch == null || this.epoch.equals(epoch));
        if (!ok) {
            this.staleEvents++;
        }
        return ok;
    }

    /**
     * Outcomes of verdict(), from session and lyric availability through delivery to the rear and
     * its liveness.
     */
    public enum Verdict {
        IDLE,
        PAUSED,
        REAR_DISABLED,
        REAR_CAMERA_OWNED,
        NONE_CONFIRMED,
        NOT_FETCHED,
        NOT_PUBLISHED,
        NOT_DELIVERED,
        REAR_RENDER_STALLED,
        REAR_SUSPENDED,
        REAR_UNRESPONSIVE,
        CLOCK_STALE,
        SESSION_INACTIVE,
        NOT_CONSUMED,
        IN_SYNC
    }

    /**
     * Compared against nowMs minus a stored timestamp, in the same millisecond units the callers
     * pass.
     */
    public static final long REAR_RENDER_STALL_MS = 15_000L;

    public static final long REAR_SUSPEND_MS = 30_000L;
    public static final long CLOCK_STALE_MS = 5_000L;

    /**
     * The first failing check wins. For example, a paused song whose lyrics are confirmed absent
     * reports NONE_CONFIRMED, not PAUSED.
     */
    public synchronized Verdict verdict(long nowMs) {
        if (songKey.isEmpty()) {
            return Verdict.IDLE;
        }
        if (!sessionActive) {
            return Verdict.SESSION_INACTIVE;
        }
        if ("none".equals(unifiedState)) {
            return Verdict.NONE_CONFIRMED;
        }
        if (!playing) {
            return Verdict.PAUSED;
        }
        if (!"ready".equals(unifiedState)) {
            return Verdict.NOT_FETCHED;
        }
        // The island must carry the exact hash of the unified selection before any rear state is
        // looked at.
        if (!unifiedHash.equals(islandHash)) {
            return Verdict.NOT_PUBLISHED;
        }
        if (rearContextKnown && !rearExpected) {
            return Verdict.REAR_DISABLED;
        }
        if (rearContextKnown && rearCameraOwned) {
            return Verdict.REAR_CAMERA_OWNED;
        }
        if (rearContextKnown && rearSleeping) {
            return Verdict.REAR_SUSPENDED;
        }
        if (!unifiedHash.equals(rearHash)) {
            return Verdict.NOT_DELIVERED;
        }
        // A heartbeat of 0 means none received yet. With now 100000 and the last beat at 60000,
        // 40000 > 30000, so the rear counts as suspended if it reported sleep, else unresponsive.
        if (rearHeartbeatAtMs <= 0L || nowMs - rearHeartbeatAtMs > REAR_SUSPEND_MS) {
            return rearSleepReported && rearSleeping
                    ? Verdict.REAR_SUSPENDED : Verdict.REAR_UNRESPONSIVE;
        }
        // The render receipt is preferred over the delivery time. With applied at 80000 and now
        // 100000, 20000 > 15000 gives REAR_RENDER_STALLED. With neither set (0) the check is
        // skipped.
        long confirmedAt = rearAppliedAtMs > 0L ? rearAppliedAtMs : rearDeliveredAtMs;
        if (playing && !rearSleeping && confirmedAt > 0L
                && nowMs - confirmedAt > REAR_RENDER_STALL_MS) {
            return Verdict.REAR_RENDER_STALLED;
        }
        // Stale when session() has not reported for more than 5000 ms; a session time of 0 skips
        // the check.
        if (playing && sessionStateAtMs > 0L && nowMs - sessionStateAtMs > CLOCK_STALE_MS) {
            return Verdict.CLOCK_STALE;
        }
        // Hashes can match while nothing has been published, for instance when both are empty, so
        // a positive publish count is still required.
        if (islandPublishes <= 0) {
            return Verdict.NOT_PUBLISHED;
        }
        return Verdict.IN_SYNC;
    }

    /**
     * Song key, rendered song and output lease appear only as hex String.hashCode values via
     * anon(). Ages are -1 for timestamps never set. The call to verdict() re-enters the same lock.
     */
    public synchronized String describe(long nowMs) {
        return "output=" + outputEngine + "/" + anon(outputLease)
                + ", handoffs=" + ownershipChanges
                + ", song=" + anon(songKey)
                + ", epoch=" + (epoch.isEmpty() ? "-" : epoch)
                + ", unified=" + unifiedState
                + (unifiedHash.isEmpty() ? "" : "/" + unifiedHash + "@" + unifiedRevision)
                + (unifiedSource.isEmpty() ? "" : "/" + unifiedSource)
                + ", island=" + (islandHash.isEmpty() ? "none" : islandHash)
                + " (age=" + age(nowMs, islandPublishedAtMs) + "ms, x" + islandPublishes + ")"
                + ", renderedSong=" + anon(renderedSong)
                + ", renderedEpoch=" + renderedEpoch
                + ", clockSource=" + clockSource
                + ", rear=" + (rearHash.isEmpty() ? "none" : rearHash)
                + " (age=" + age(nowMs, rearDeliveredAtMs) + "ms, lines=" + rearLines
                + ", applied=" + age(nowMs, rearAppliedAtMs) + "ms"
                + ", beat=" + age(nowMs, rearHeartbeatAtMs) + "ms"
                + ", appliedPos=" + rearAppliedPosMs
                + ", x" + rearDeliveries + ")"
                + ", stage=" + (stageHash.isEmpty() ? "none" : stageHash)
                + " (age=" + age(nowMs, stagePublishedAtMs) + "ms)"
                + ", offset=" + (offsetMs >= 0 ? "+" : "") + offsetMs + "ms"
                + ", rearSleep=" + (rearSleepReported ? Boolean.toString(rearSleeping) : "unknown")
                + ", session=" + (sessionActive ? "active" : "inactive") + " playing=" + playing
                + ", clockAge=" + age(nowMs, sessionStateAtMs) + "ms"
                + ", pos=" + positionMs + "/" + durationMs
                + ", islandConsumerAck=unavailable"
                + ", staleEvents=" + staleEvents
                + ", verdict=" + verdict(nowMs).name().toLowerCase(Locale.US);
    }

    private static long age(long nowMs, long timestampMs) {
        // Zero or negative timestamps count as unset.
        return timestampMs <= 0L ? -1L : nowMs - timestampMs;
    }

    private static String anon(String value) {
        return value == null || value.isEmpty() ? "-" : Integer.toHexString(value.hashCode());
    }

    /**
     * The three-ends contract: one logical version must be current on every end that can be
     * observed. None is terminal; pending is not.
     */
    public synchronized boolean threeEndsAligned() {
        if (songKey.isEmpty() || "pending".equals(unifiedState)) {
            return false;
        }
        // For none the island is not checked: the ends count as aligned only if the rear holds no
        // lyrics hash.
        if ("none".equals(unifiedState)) {
            return rearHash.isEmpty();
        }
        return unifiedHash.equals(islandHash) && unifiedHash.equals(rearHash);
    }

    public synchronized String unifiedHash() {
        return unifiedHash;
    }

    public synchronized String islandHash() {
        return islandHash;
    }

    public synchronized String rearHash() {
        return rearHash;
    }

    public synchronized String stageHash() {
        return stageHash;
    }

    public synchronized String unifiedState() {
        return unifiedState;
    }

    // Tests share the process-wide ledger singleton.
    public synchronized void resetForTest() {
        staleEvents = 0L;
        songKey = "";
        epoch = "";
        unifiedState = "pending";
        unifiedHash = "";
        unifiedRevision = -1;
        unifiedSource = "";
        islandHash = "";
        islandPublishedAtMs = 0L;
        islandPublishes = 0;
        rearEpoch = "";
        rearHash = "";
        rearLines = 0;
        rearDeliveredAtMs = 0L;
        rearAppliedAtMs = 0L;
        rearHeartbeatAtMs = 0L;
        rearAppliedPosMs = -1L;
        rearDeliveries = 0;
        rearSleeping = false;
        rearSleepReported = false;
        rearContextKnown = false;
        rearExpected = true;
        rearCameraOwned = false;
        stageHash = "";
        stagePublishedAtMs = 0L;
        offsetMs = 0L;
        sessionActive = false;
        sessionStateAtMs = 0L;
        positionMs = 0L;
        durationMs = 0L;
        playing = false;
    }
}
