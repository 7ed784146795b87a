package io.github.gartarix.tingyu.playback;

/**
 * Automatic retry for lyric fetches that failed to complete (transport error
 * or exception), never for definitive answers.
 *
 * <p>On a transport failure we wait before retrying rather than retrying
 * immediately. Definitive answers (no lyric, no match) are never retried:
 * another attempt would return the same answer.
 *
 * <p>Retries are bounded (two).
 */
public final class LyricFetchRetryPolicy {
    /** Maximum retry count. */
    public static final int MAX_RETRIES = 2;

    /** Delay before retry N (0-based). */
    public static final long[] RETRY_DELAYS_MS = {20_000L, 60_000L};

    private LyricFetchRetryPolicy() {}

    public static final class Decision {
        public final boolean retry;
        public final long delayMs;
        public final String reason;

        Decision(boolean retry, long delayMs, String reason) {
            this.retry = retry;
            this.delayMs = delayMs;
            this.reason = reason;
        }

        @Override
        public String toString() {
            return retry + "@" + delayMs + "ms," + reason;
        }
    }

    /**
     * @param outcome the fetch callback's reported outcome
     * @param retryIndex 0-based attempt about to be scheduled
     */
    public static Decision decide(String outcome, int retryIndex) {
        // Exact, case-sensitive match. Any other string, or null, is treated as definitive.
        if ("NETWORK".equals(outcome) || "EXCEPTION".equals(outcome)) {
            // The bound is the delay table's length, not MAX_RETRIES; keep the two in step.
            if (retryIndex < 0 || retryIndex >= RETRY_DELAYS_MS.length) {
                return new Decision(false, -1L, "retries-exhausted");
            }
            // Index 0 waits 20000 ms with reason "transient-retry-1". Index 1 waits 60000 ms with
            // "transient-retry-2".
            return new Decision(true, RETRY_DELAYS_MS[retryIndex],
                    "transient-retry-" + (retryIndex + 1));
        }
        // A delay of -1 marks "do not schedule". A null outcome reads "definitive-unknown".
        return new Decision(false, -1L,
                "definitive-" + (outcome == null ? "unknown" : outcome));
    }
}
