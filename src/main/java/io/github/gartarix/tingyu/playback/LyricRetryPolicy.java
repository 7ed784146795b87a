package io.github.gartarix.tingyu.playback;

/**
 * Pure decision logic for lyric-panel auto-fetch retry.
 *
 * <p>Intentionally Android-free so the "when do we ask?" logic has a
 * single test entry.
 *
 * <p>Counts [RETRY_DELAYS_MS.length]+1 asks total: initial ask + one ask per
 * retry entry.
 */
public final class LyricRetryPolicy {

    /** Delays between fetch asks (ms). One entry per retry. */
    public static final long[] RETRY_DELAYS_MS = new long[] { 3_000, 9_000 };

    private LyricRetryPolicy() {}

    /**
     * Should we ask for lyrics right now, for the given projected state?
     *
     * @param bridgeKey key the caller is about to ask for. null / empty => no.
     * @param currentKey the most recent key the caller recognised as
     *                   "current". If mismatched, we're chasing a track
     *                   that already changed — drop it.
     * @param projectedState projected lyric state token. Only "pending"
     *                       allows another fetch.
     * @param attemptIndex 0-based index into {@link #RETRY_DELAYS_MS}.
     *                     Returns true iff the caller has budget left.
     */
    public static boolean shouldAsk(String bridgeKey,
                                     String currentKey,
                                     String projectedState,
                                     int attemptIndex) {
        if (bridgeKey == null || bridgeKey.isEmpty()) return false;
        // A null currentKey never matches, since bridgeKey is non-null here.
        if (!bridgeKey.equals(currentKey)) return false;
        // "ready", "none" and any other token stop further asks.
        if (!"pending".equals(projectedState)) return false;
        // With two delays, index 2 is already past the budget; negative indexes are refused too.
        if (attemptIndex < 0 || attemptIndex >= RETRY_DELAYS_MS.length) return false;
        return true;
    }

    /** Delay (ms) to wait before firing the attempt at {@code attemptIndex}.
     *  Returns -1 when that index is past the budget. */
    public static long delayFor(int attemptIndex) {
        // -1 is not a usable delay, so callers must check for it before posting.
        if (attemptIndex < 0 || attemptIndex >= RETRY_DELAYS_MS.length) return -1;
        return RETRY_DELAYS_MS[attemptIndex];
    }

    /** Total number of asks allowed per song: initial + one per retry delay. */
    public static int maxAsks() {
        // With {3000, 9000}, this gives 3 asks: the initial one plus two retries.
        return RETRY_DELAYS_MS.length + 1;
    }
}
