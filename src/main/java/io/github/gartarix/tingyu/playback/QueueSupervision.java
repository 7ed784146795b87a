/*
 * Decides when the playback queue should ask for more songs and how to back off while a fetch
 * runs. Callers report upstream continuation answers through continuation, call evaluate on each
 * check to get an Action, call satisfied when a song arrives, and use liveness or rearm to restart
 * the retry ladder. The waiting flag, retries counter and lastRequestAt timestamp are shared by
 * evaluate, retryDelay, liveness and rearm.
 */
package io.github.gartarix.tingyu.playback;

/**
 * Supervision state for the top-up decision: requests more songs when the
 * queue falls to LOW_WATER and backs off while a fetch stays in flight.
 */
final class QueueSupervision {
    enum Continuation {
        CONTINUES, FINISHED, UNKNOWN;

        /** Unrecognised or absent values fall back to the given default. */
        static Continuation parse(String value, boolean defaultWhenAbsent) {
            if (value == null) {
                return defaultWhenAbsent ? CONTINUES : FINISHED;
            }
            switch (value) {
                case "continues": return CONTINUES;
                case "finished": return FINISHED;
                case "unknown": return UNKNOWN;
                default:
                    return defaultWhenAbsent ? CONTINUES : FINISHED;
            }
        }
    }

    enum Action {NONE, REQUEST, WAIT, RETRY}

    static final int LOW_WATER = 1;
    /**
     * Indexed by retries: each retry waits its delay after the previous request or retry, and once
     * retries reaches the array length evaluate stops retrying.
     */
    private static final long[] RETRY_DELAYS_MS = {
            4_000, 10_000, 30_000, 60_000, 120_000, 300_000
    };
    private static final long REARM_COOLDOWN_MS = 3_000;
    private static final int MAX_LIVENESS_REARMS = 6;

    private boolean continues = true;
    private long generation = -1;
    private int unknownAnswers;
    private boolean waiting;
    private int retries;
    private long lastRequestAt;
    private String lastRequestSong = "";
    /**
     * Together with lastRequestSong, remembers the last REQUEST so it is not repeated for the same
     * song until the queue shrinks further; MAX_VALUE means nothing is remembered.
     */
    private int lastRequestRemaining = Integer.MAX_VALUE;
    private long lastRearmAt = Long.MIN_VALUE;
    private int livenessRearms;

    void continuation(boolean next, long callbackGeneration) {
        continuation(next ? Continuation.CONTINUES : Continuation.FINISHED, callbackGeneration);
    }

    /**
     * Answers from an older generation are dropped. FINISHED clears continues and the waiting and
     * dedupe state with it; UNKNOWN adopts the generation and bumps the counter but leaves
     * continues unchanged.
     */
    void continuation(Continuation next, long callbackGeneration) {
        if (callbackGeneration < generation) {
            return;
        }
        if (callbackGeneration >= generation) {
            generation = callbackGeneration;
            if (next == Continuation.CONTINUES) {
                continues = true;
            }
        }
        if (next == Continuation.FINISHED) {
            continues = false;
        } else if (next == Continuation.UNKNOWN) {
            unknownAnswers++;
            return;
        }
        if (!continues) {
            waiting = false;
            retries = 0;
            lastRequestSong = "";
            lastRequestRemaining = Integer.MAX_VALUE;
        }
    }

    boolean continues() {
        return continues;
    }

    boolean waiting() {
        return waiting;
    }

    long generation() {
        return generation;
    }

    int retries() {
        return retries;
    }

    int unknownAnswers() {
        return unknownAnswers;
    }

    int livenessRearms() {
        return livenessRearms;
    }

    /**
     * Checks run in a fixed order: a cooldown or a finished upstream silences everything, an
     * in-flight fetch drives the WAIT then RETRY ladder, and only with no fetch running is the
     * queue compared with LOW_WATER. Example: a fetch seen at 0 ms gives WAIT; ticks before 4000
     * give NONE, 4000 gives RETRY, and the next RETRY needs 10000 ms more.
     */
    Action evaluate(String currentSong, int remaining, boolean fetchInFlight,
            boolean respawnCoolingDown, long nowMs) {
        if (respawnCoolingDown || !continues) {
            waiting = false;
            retries = 0;
            return Action.NONE;
        }
        if (fetchInFlight) {
            if (!waiting) {
                waiting = true;
                retries = 0;
                lastRequestAt = nowMs;
                lastRequestSong = currentSong == null ? "" : currentSong;
                // Zero makes any later low queue on this same song look already requested, so the
                // end of the fetch does not trigger a REQUEST until the song changes or satisfied
                // clears it.
                lastRequestRemaining = 0;
                return Action.WAIT;
            }
            if (retries >= RETRY_DELAYS_MS.length) {
                return Action.NONE;
            }
            if (nowMs - lastRequestAt < RETRY_DELAYS_MS[retries]) {
                return Action.NONE;
            }
            retries++;
            lastRequestAt = nowMs;
            return Action.RETRY;
        }
        if (waiting) {
            waiting = false;
            retries = 0;
        }
        if (remaining > LOW_WATER) {
            return Action.NONE;
        }
        String song = currentSong == null ? "" : currentSong;
        // Example: a REQUEST at remaining 1 on song a; another tick at 1 on a gives NONE, while 0
        // gives a new REQUEST.
        if (song.equals(lastRequestSong) && remaining >= lastRequestRemaining) {
            return Action.NONE;
        }
        lastRequestSong = song;
        lastRequestRemaining = remaining;
        lastRequestAt = nowMs;
        return Action.REQUEST;
    }

    /**
     * Bounded fallback once the retry budget is exhausted while waiting:
     * re-anchor the waiting state so the retry ladder starts over. Limited by
     * MAX_LIVENESS_REARMS (reset in satisfied()) and rate-limited by
     * REARM_COOLDOWN_MS.
     */
    boolean liveness(long nowMs) {
        if (!continues || !waiting || retries < RETRY_DELAYS_MS.length) {
            return false;
        }
        if (livenessRearms >= MAX_LIVENESS_REARMS) {
            return false;
        }
        if (lastRearmAt != Long.MIN_VALUE
                && nowMs - lastRearmAt < REARM_COOLDOWN_MS) {
            return false;
        }
        lastRearmAt = nowMs;
        livenessRearms++;
        retries = 0;
        // Backdating by the first delay makes retryDelay report zero and lets the next evaluate
        // with a fetch in flight return RETRY at once.
        lastRequestAt = nowMs - RETRY_DELAYS_MS[0];
        return true;
    }

    /**
     * A song was delivered: clear the backoff and the rearm budget.
     */
    void satisfied() {
        waiting = false;
        retries = 0;
        livenessRearms = 0;
        lastRequestSong = "";
        lastRequestRemaining = Integer.MAX_VALUE;
    }

    void rearm(long nowMs) {
        if (!continues) {
            return;
        }
        waiting = true;
        retries = 0;
        lastRequestAt = nowMs - RETRY_DELAYS_MS[0];
    }

    long retryDelay(long nowMs) {
        if (!waiting || retries >= RETRY_DELAYS_MS.length) {
            return -1;
        }
        // Milliseconds until the next retry, never negative; -1 when not waiting or the ladder is
        // spent. Example: last request at 1000, retries 1, now 5000 gives 1000 + 10000 - 5000 =
        // 6000.
        return Math.max(0, lastRequestAt + RETRY_DELAYS_MS[retries] - nowMs);
    }

    static int retryBudget() {
        return RETRY_DELAYS_MS.length;
    }
}
