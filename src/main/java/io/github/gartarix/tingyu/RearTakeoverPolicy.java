/*
 * Limits how often a recovery is requested while a foreign app is in front. Callers invoke
 * evaluate() repeatedly with the current time; it updates the foreground timer through observe()
 * and scores the previous attempt through settle(). Exhaustion latches until reset() is called.
 */
package io.github.gartarix.tingyu;

/** Bounds how often a foreign front app triggers a recovery attempt. */
final class RearTakeoverPolicy {
    enum Decision { NONE, RECOVER }

    static final long STABLE_MS = 8_000L;
    static final long MIN_GAP_MS = 20_000L;
    static final int MAX_ATTEMPTS_PER_LOCK = 12;
    static final int MAX_CONSECUTIVE_FAILURES = 3;
    static final String REAR_CENTRE_PACKAGE = "com.xiaomi.subscreencenter";

    private long ownFrontSince;
    private long lastAttemptAt;
    private int attempts;
    private int consecutiveFailures;
    private boolean pendingAttempt;
    private boolean attempted;
    private boolean exhausted;

    synchronized void reset() {
        ownFrontSince = 0;
        lastAttemptAt = 0;
        attempts = 0;
        consecutiveFailures = 0;
        pendingAttempt = false;
        attempted = false;
        exhausted = false;
    }

    /** Tracks how long the own app has stayed frontmost. */
    synchronized void observe(boolean ownFrontmost, long now) {
        if (!ownFrontmost) {
            ownFrontSince = 0;
            return;
        }
        // Zero means the own app is not in front, so the first own-front call starts the timer.
        if (ownFrontSince == 0) ownFrontSince = now;
        if (now - ownFrontSince >= STABLE_MS) {
            // A stable own foreground clears earlier failures and any pending attempt.
            consecutiveFailures = 0;
            pendingAttempt = false;
        }
    }

    synchronized Decision evaluate(boolean active, boolean supported, boolean foreignFront,
                                   boolean quiet, boolean lockGated, long now) {
        if (!active || !supported || quiet || lockGated) return Decision.NONE;
        // A foreign app in front means the own app is not, which restarts the stability timer.
        observe(!foreignFront, now);
        // This runs before the exhaustion checks, so an attempt that failed 8 seconds earlier is
        // counted now.
        settle(now, foreignFront);
        if (!foreignFront || exhausted) return Decision.NONE;
        if (consecutiveFailures >= MAX_CONSECUTIVE_FAILURES) {
            exhausted = true;
            return Decision.NONE;
        }
        if (attempts >= MAX_ATTEMPTS_PER_LOCK) {
            exhausted = true;
            return Decision.NONE;
        }
        // For example, an attempt at 0 s with the foreign app still in front at 8 s counts one
        // failure. Attempts follow at 20 s and 40 s; the third failure is counted at 48 s, which
        // sets exhausted.
        if (attempted && now - lastAttemptAt < MIN_GAP_MS) return Decision.NONE;
        attempts++;
        lastAttemptAt = now;
        attempted = true;
        pendingAttempt = true;
        return Decision.RECOVER;
    }

    private void settle(long now, boolean stillForeign) {
        // A pending attempt is judged once 8 seconds have passed since it was made. If the own app
        // was stable first, observe() has already cleared it and no failure is counted.
        if (!pendingAttempt || now - lastAttemptAt < STABLE_MS) return;
        pendingAttempt = false;
        if (stillForeign) consecutiveFailures++;
    }

    synchronized int attempts() { return attempts; }
    synchronized int consecutiveFailures() { return consecutiveFailures; }
    synchronized boolean exhausted() { return exhausted; }
    synchronized boolean blocked() { return exhausted; }
    @Override
    public synchronized String toString() {
        return "attempts=" + attempts + "/" + MAX_ATTEMPTS_PER_LOCK
                + ", consecutiveFailures=" + consecutiveFailures
                + "/" + MAX_CONSECUTIVE_FAILURES + ", exhausted=" + exhausted;
    }
}
