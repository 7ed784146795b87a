/*
 * Decides, from flags the caller passes in, whether the rear lyric activity should be kept or
 * launched, and how long to wait between launch attempts. No state is held, so each call depends
 * only on its arguments. The two-argument-shorter shouldAttempt passes rootScan as false, and both
 * shouldAttempt forms first require shouldMaintain to hold.
 */
package io.github.gartarix.tingyu;

/** Side-effect-free admission rules for the rear lyric activity. */
final class RearLyricsPolicy {
    static boolean shouldAttempt(boolean enabled, boolean surfacePreviouslyShown, boolean backendStarting,
            boolean surfaceAlive, boolean surfaceMapped, boolean suppressed, long now, long retryAfter) {
        return shouldAttempt(enabled, surfacePreviouslyShown, backendStarting, surfaceAlive,
                surfaceMapped, suppressed, now, retryAfter, false);
    }

    static boolean shouldAttempt(boolean enabled, boolean surfacePreviouslyShown, boolean backendStarting,
            boolean surfaceAlive, boolean surfaceMapped, boolean suppressed, long now, long retryAfter,
            boolean rootScan) {
        // The second and third flags go to shouldMaintain by position, so a previously shown
        // surface or a starting backend keeps upkeep alive. A mapped surface blocks a new attempt
        // unless rootScan is set, and nothing is attempted while suppressed or before retryAfter.
        return shouldMaintain(enabled, surfacePreviouslyShown, backendStarting) && surfaceAlive
                && (!surfaceMapped || rootScan)
                && !suppressed && now >= retryAfter;
    }

    /** Exponential backoff starting at 2 s, capped at 60 s. */
    static long retryDelay(int attempt) {
        // The shift is clamped to 0..5, so the result stays small. Attempt 0 or less gives 2 000,
        // attempt 3 gives 16 000, and attempt 5 would give 64 000 but is capped to 60 000.
        return Math.min(60_000L, 2_000L << Math.min(5, Math.max(0, attempt)));
    }

    static boolean shouldMaintain(boolean enabled, boolean playing, boolean recoveryNeeded) {
        return enabled && (playing || recoveryNeeded);
    }

}
