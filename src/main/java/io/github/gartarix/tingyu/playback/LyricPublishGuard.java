package io.github.gartarix.tingyu.playback;

/**
 * The single authority for "should we (re)publish the lyrics right now?".
 *
 * <p>This class is pure (no {@code android.*}, no I/O), so the reason-matrix
 * of {@link #evaluate} runs on the JVM.
 *
 * <h3>Derivation-by-omission</h3>
 * {@link #onPublished} is the <b>only</b> place the published revision
 * changes. Anything that is not "a publish just landed" cannot write to it,
 * and stale callers (wrong key or generation) are ignored.
 *
 * <h3>Attempt budget</h3>
 * A given (key, revision) gets at most {@link #MAX_ATTEMPTS_PER_KEY}
 * {@code PUBLISH} verdicts. The budget covers session misses
 * (other-song/unreadable/absent/stub), a missing "none" stub and revision
 * mismatches. A change of revision resets the budget.
 */
public final class LyricPublishGuard {

    /** {@link Observation#sessionPayloadLen} value: no session payload exists. */
    public static final int SESSION_ABSENT = -1;

    /**
     * {@link Observation#sessionPayloadLen} value: the session payload exists
     * but could not be read. Kept distinct from {@link #SESSION_ABSENT}.
     */
    public static final int SESSION_UNREADABLE = -2;

    /** Max {@code PUBLISH} verdicts for one (key, revision). */
    public static final int MAX_ATTEMPTS_PER_KEY = 3;

    private static final Verdict KEEP = new Verdict(Action.NONE, "in-sync", Layer.CONSUMER);

    /** What the caller should do. */
    public enum Action {
        /** Leave playback state alone. */
        NONE,
        /** (Re)publish the lyrics. */
        PUBLISH
    }

    /** Which layer produced the verdict. */
    public enum Layer { FETCH, SESSION, CONSUMER, STALE, EXHAUSTED, NONE }

    /** First-class verdict. {@link #action} decides; {@link #reason} explains. */
    public static final class Verdict {
        public final Action action;
        public final String reason;
        public final Layer layer;

        Verdict(Action action, String reason, Layer layer) {
            this.action = action;
            this.reason = reason;
            this.layer = layer;
        }

        /** Boolean view for the call site. */
        public boolean publish() {
            return action == Action.PUBLISH;
        }

        @Override public String toString() {
            return action + "(" + reason + ", layer=" + layer + ")";
        }
    }

    /**
     * A freshness observation assembled by the caller: the current song key
     * and generation, the bridge state and revision, and the session-cache
     * facts. This guard does not read files itself.
     */
    public static final class Observation {
        public String songKey = "";
        public long generation;

        /** Bridge state token ("pending", "ready", "none", ...). */
        public String bridgeState = "";
        /** Bridge-tracked revision the caller asks about */
        public int bridgeRevision;
        /** Session-cache payload length; {@link #SESSION_ABSENT} when missing, {@link #SESSION_UNREADABLE} when unreadable */
        public int sessionPayloadLen = SESSION_ABSENT;
        public boolean sessionPayloadIsStub;
        /** Song the session-cache payload belongs to; {@code null} when unknown. */
        public String sessionSongKey;

        public static Observation of(String songKey, long generation) {
            Observation o = new Observation();
            o.songKey = songKey == null ? "" : songKey;
            o.generation = generation;
            return o;
        }
    }

    private String key = "";
    private long generation;
    private int attempts;
    /** Bridge revision the attempt count applies to. */
    private int attemptsRevision = -1;
    private int publishedRevision = -1;
    private boolean exhausted;
    private String lastReason = "not consulted";

    /**
     * A new track arrived: a different key OR a different generation resets
     * the attempt state. The generation distinguishes a replay of the same
     * key, which the key alone cannot.
     */
    public synchronized void onTrack(String songKey, long gen) {
        if (songKey == null) songKey = "";
        // Same key and generation is a no-op, so repeated calls for the current track keep the
        // attempt budget and exhausted flag.
        if (songKey.equals(key) && gen == generation) return;
        key = songKey;
        generation = gen;
        attempts = 0;
        // -1 means no revision is counted yet, so the next request() adopts its revision with a
        // count of 0.
        attemptsRevision = -1;
        exhausted = false;
        lastReason = "track-change";
    }

    /**
     * The one runtime mutator of the published revision: a publish just went
     * out for this key. Ignores stale callers (wrong key or generation).
     */
    public synchronized void onPublished(String songKey, int revision, long gen) {
        boolean keyOk = songKey != null && songKey.equals(key);
        if (!keyOk || gen != generation) return;
        // Does not touch attempts; the budget for this revision stays spent.
        this.publishedRevision = revision;
        lastReason = "published@" + revision;
    }

    /**
     * The verdict. Decision shape: (1) stale generation/key and a pending
     * fetch never publish; (2) session and revision checks request a publish
     * within the attempt budget; (3) otherwise in-sync.
     */
    public synchronized Verdict evaluate(Observation o) {
        if (o == null) return verdict(Action.NONE, "no-observation", Layer.NONE);
        String songKey = o.songKey == null ? "" : o.songKey;
        // An empty key never publishes, even though onTrack(null) leaves the guard's own key empty
        // too.
        if (songKey.isEmpty()) return verdict(Action.NONE, "no-song", Layer.NONE);

        // Supersede gate: the observation must match the current key and generation.
        if (o.generation != generation || !songKey.equals(key)) {
            return verdict(Action.NONE, "stale-generation", Layer.STALE);
        }

        // Fetch layer: still in flight → no publish.
        if ("pending".equals(o.bridgeState)) {
            return verdict(Action.NONE, "bridge-pending", Layer.FETCH);
        }

        // Only "ready" and "none" bridge states go on to the session checks.
        boolean ready = "ready".equals(o.bridgeState);
        boolean confirmedNone = "none".equals(o.bridgeState);
        if (!ready && !confirmedNone) {
            // Any other token, including the empty default, is a fetch-layer state and never
            // publishes.
            return verdict(Action.NONE, "bridge-" + o.bridgeState, Layer.FETCH);
        }
        // A null session key skips this check and is treated like a payload for this song.
        if (o.sessionSongKey != null && !o.sessionSongKey.equals(songKey)) {
            // The session payload belongs to another track.
            return request(songKey, o.bridgeRevision, "session-other-song");
        }
        // Checked before the "none" branch, so an unreadable payload requests a publish for both
        // "ready" and "none".
        if (o.sessionPayloadLen == SESSION_UNREADABLE) {
            return request(songKey, o.bridgeRevision, "session-unreadable");
        }
        // For "none", any readable payload (length 0 or more, stub or not) counts as the stub
        // being present.
        if (!ready) {
            if (o.sessionPayloadLen < 0) {
                return request(songKey, o.bridgeRevision, "none-stub-missing");
            }
            return verdict(Action.NONE, "none-stub-present", Layer.NONE);
        }
        // Any negative length other than SESSION_UNREADABLE is treated as absent.
        if (o.sessionPayloadLen < 0) {
            return request(songKey, o.bridgeRevision, "session-absent");
        }
        if (o.sessionPayloadIsStub) {
            return request(songKey, o.bridgeRevision, "session-stub");
        }
        // onTrack leaves publishedRevision as it is. After a track change, this compares against
        // the last revision published for any track until onPublished runs for the new one.
        if (publishedRevision != o.bridgeRevision) {
            return request(songKey, o.bridgeRevision, publishedRevision < 0
                    ? "revision-unknown" : "stale-revision");
        }

        // In-sync: published revision matches the current bridge revision.
        return verdict(Action.NONE, "in-sync", Layer.CONSUMER);
    }

    private Verdict request(String songKey, int revision, String reason) {
        // Budget is per (key, revision): a revision change resets the counter.
        if (attemptsRevision != revision) {
            attempts = 0;
            attemptsRevision = revision;
        }
        if (attempts >= MAX_ATTEMPTS_PER_KEY) {
            // Stays true after a later revision resets the count; only onTrack clears it.
            exhausted = true;
            return verdict(Action.NONE,
                    reason + "-attempts-exhausted", Layer.EXHAUSTED);
        }
        attempts++;
        return verdict(Action.PUBLISH, reason + "#" + attempts, Layer.SESSION);
    }

    private Verdict verdict(Action action, String reason, Layer layer) {
        // Every verdict, NONE included, becomes the reason shown by describe().
        lastReason = reason;
        return new Verdict(action, reason, layer);
    }

    /** For diagnostics. */
    public synchronized int attempts() {
        return attempts;
    }

    public synchronized boolean exhausted() {
        return exhausted;
    }

    public synchronized int publishedRevision() {
        return publishedRevision;
    }

    /** One-line diagnostic summary. */
    public synchronized String describe() {
        return "publishGuard={key=" + hash(key)
                + ", gen=" + generation
                + ", attempts=" + attempts + "/" + MAX_ATTEMPTS_PER_KEY
                + ", publishedRev=" + publishedRevision
                + ", exhausted=" + exhausted
                + ", last=" + lastReason + "}";
    }

    private static String hash(String s) {
        if (s == null || s.isEmpty()) return "-";
        // describe() prints the hex hashCode, not the raw song key.
        return Integer.toHexString(s.hashCode());
    }
}
