package io.github.gartarix.tingyu.playback;

/**
 * A time window for a song's lyric fetch work, measured from its start.
 * Once the window has passed, further work is refused.
 */
public final class LyricFetchBudget {
    public static final long DEFAULT_MS = 20_000L;

    private final long startedAt;
    private final long budgetMs;

    private LyricFetchBudget(long startedAt, long budgetMs) {
        this.startedAt = startedAt;
        // A zero or negative budget becomes 1 ms, so the window closes 1 ms after start.
        this.budgetMs = Math.max(1L, budgetMs);
    }

    public static LyricFetchBudget start(long now) {
        return new LyricFetchBudget(now, DEFAULT_MS);
    }

    public static LyricFetchBudget start(long now, long budgetMs) {
        return new LyricFetchBudget(now, budgetMs);
    }

    public long budgetMs() {
        return budgetMs;
    }

    public long elapsed(long now) {
        // A clock reading earlier than the start counts as 0 elapsed.
        return Math.max(0L, now - startedAt);
    }

    public boolean expired(long now) {
        // The end is inclusive. Started at 1000 with the default, work is refused from 21000 on.
        return elapsed(now) >= budgetMs;
    }

    public long remaining(long now) {
        return Math.max(0L, budgetMs - elapsed(now));
    }

    /** Allowed only when still needed and inside the window. */
    public boolean allows(long now, boolean needsConfirmation) {
        return needsConfirmation && !expired(now);
    }
}
