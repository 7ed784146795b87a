/*
 * The caller calls begin, then observe on each tick, performs a relight when told and reports it
 * through onResult. A relight left unreported for VERIFY_MS is counted as failed by the next
 * observe. The stopped string serves as both stop flag and reason and is cleared by end or a fresh
 * begin, while lastSkip records why the latest observe returned NONE. The relight, recovery and
 * failure totals are never reset.
 */
package io.github.gartarix.tingyu;

/**
 * Tracks a rear-panel relight lease: while the panel is off and the window is
 * present it asks for relights, verifies each one, backs off after failures and
 * stops after too many consecutive failures or once the session cap is reached.
 */
final class RearPanelLease {

    enum Action { NONE, RELIGHT }

    static final long VERIFY_MS = 1_200L;
    static final long BASE_GAP_MS = 3_000L;
    static final int MAX_CONSECUTIVE_FAILURES = 6;
    /**
     * Measured from begin; once exceeded, the lease stops with session-cap.
     */
    static final long MAX_SESSION_MS = 90L * 60L * 1_000L;

    private static final long[] BACKOFF_MS = {
            BASE_GAP_MS, 8_000L, 20_000L, 45_000L, 60_000L
    };

    private boolean active;
    private long startedAt;
    private long lastAttemptAt;
    private long nextAttemptAt;
    private boolean awaiting;
    private int consecutive;
    private int relights;
    private int recoveries;
    private int failures;
    private String stopped = "";
    private String lastSkip = "none";

    /**
     * Repeat calls on an active lease do nothing, so startedAt and the session cap keep counting
     * from the first begin.
     */
    void begin(long now) {
        if (active) return;
        active = true;
        awaiting = false;
        stopped = "";
        consecutive = 0;
        startedAt = now;
        lastAttemptAt = 0L;
        nextAttemptAt = 0L;
    }

    void end() {
        active = false;
        awaiting = false;
        stopped = "";
        consecutive = 0;
        lastAttemptAt = 0L;
        nextAttemptAt = 0L;
    }

    boolean active() {
        return active;
    }

    boolean awaiting() {
        return awaiting;
    }

    Action observe(boolean guarding, boolean panelOn, boolean windowPresent, long now) {
        if (!active) {
            lastSkip = "no-lease";
            return Action.NONE;
        }
        if (!guarding) {
            lastSkip = "guarding-off";
            end();
            return Action.NONE;
        }
        // A lit panel confirms any pending relight as a recovery and clears backoff. This runs
        // before the stop checks, so recoveries are still counted on a stopped lease.
        if (panelOn) {
            lastSkip = "panel-on";
            if (awaiting) {
                awaiting = false;
                recoveries++;
            }
            consecutive = 0;
            nextAttemptAt = 0L;
            return Action.NONE;
        }
        if (!windowPresent) {
            lastSkip = "no-window";
            return Action.NONE;
        }
        if (!stopped.isEmpty()) {
            lastSkip = stopped;
            return Action.NONE;
        }
        if (now - startedAt > MAX_SESSION_MS) {
            stopped = "session-cap";
            lastSkip = stopped;
            return Action.NONE;
        }
        // Example: after a relight at 1000, a tick at 2000 waits and a tick at 2200 counts it as
        // failed.
        if (awaiting && now - lastAttemptAt < VERIFY_MS) {
            lastSkip = "verify-wait";
            return Action.NONE;
        }
        // An unconfirmed previous relight counts as a failure.
        if (awaiting) {
            awaiting = false;
            registerFailure(now);
        }
        // After a failure, for example the first one at 2200, the next relight is allowed from
        // 5200.
        if (now < nextAttemptAt) {
            lastSkip = "backoff";
            return Action.NONE;
        }
        awaiting = true;
        lastAttemptAt = now;
        relights++;
        lastSkip = "relight";
        return Action.RELIGHT;
    }

    void onResult(boolean held, long now) {
        // Results for a relight already settled by observe are ignored.
        if (!awaiting) return;
        awaiting = false;
        if (held) {
            recoveries++;
            consecutive = 0;
            nextAttemptAt = 0L;
            lastSkip = "relight-ok";
        } else {
            registerFailure(now);
        }
    }

    private void registerFailure(long now) {
        failures++;
        consecutive++;
        // The sixth consecutive failure stops the lease without scheduling another attempt.
        if (consecutive >= MAX_CONSECUTIVE_FAILURES) {
            stopped = "relight-ineffective";
        } else {
            nextAttemptAt = now + backoff(consecutive);
        }
    }

    /**
     * Example: 1 failure gives 3000 ms, 3 give 20000, and 5 or more are clamped to the last entry,
     * 60000.
     */
    static long backoff(int consecutiveFailures) {
        if (consecutiveFailures <= 0) return BASE_GAP_MS;
        int index = Math.min(BACKOFF_MS.length, consecutiveFailures) - 1;
        return BACKOFF_MS[index];
    }

    int relights() { return relights; }
    int recoveries() { return recoveries; }
    int failures() { return failures; }
    String stoppedReason() { return stopped; }
    String lastSkip() { return lastSkip; }

    @Override
    public String toString() {
        return "active=" + active + ", relights=" + relights
                + ", recovered=" + recoveries + ", failed=" + failures
                + ", consecutiveFailures=" + consecutive
                + ", awaiting=" + awaiting
                + ", lastSkip=" + lastSkip
                + (stopped.isEmpty() ? "" : ", stopped=" + stopped);
    }
}
