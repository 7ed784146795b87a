/*
 * Tracks recovery of a covered window across repeated evaluate calls. On ATTEMPT the caller runs
 * the named mechanism and passes its outcome to onResult; REBUILD is returned whenever the window
 * is missing. Refront is tried before migrate, each at most once, at least 5 s apart and two
 * attempts in total. After that, recovery stays blocked until onVisible or reset. beginEpisode
 * clears only recovered and reported, so the tried set and attempt count carry across episodes
 * until reset. Every method is synchronized.
 */
package io.github.gartarix.tingyu;

import java.util.EnumSet;

/**
 * Recovery state machine for a covered rear window: each mechanism is tried
 * at most once, with a cooldown between attempts and an attempt cap, before
 * recovery is blocked.
 */
final class RearCoveredRecovery {

    enum Mechanism { IN_APP_MOVE_TO_FRONT, MAIN_STAGE_MIGRATE, REBUILD }

    enum Result { RECOVERED, NOT_FRONTED, COMMAND_UNSUPPORTED, TASK_NOT_FOUND,
                  PERMISSION_DENIED, SYSTEM_RETAKEN, WINDOW_GONE }
    enum Decision { NONE, ATTEMPT, REBUILD }

    /**
     * One recovery action returned by {@link #evaluate}. An attempt has
     * already been counted against the tried set.
     */
    static final class Plan {
        final Decision decision;
        final Mechanism mechanism;
        final String reason;

        Plan(Decision decision, Mechanism mechanism, String reason) {
            this.decision = decision;
            this.mechanism = mechanism;
            this.reason = reason;
        }

        @Override public String toString() {
            return decision + (mechanism == null ? "" : "(" + mechanism + ")") + ":" + reason;
        }
    }

    private final EnumSet<Mechanism> tried = EnumSet.noneOf(Mechanism.class);
    private int attempts;
    private long lastAttemptAt;
    /**
     * attempted distinguishes "no attempt yet" from an attempt at time 0 for the cooldown check.
     */
    private boolean attempted, blocked, recovered, windowGone, reported;

    /** Which mechanisms the caller currently allows. */
    private boolean allowRefront = true, allowMigrate = true;
    private Mechanism lastMechanism;
    private Result lastResult;
    private String lastDetail = "";
    private String blockedReason = "";

    static final long MIN_GAP_MS = 5_000L;
    static final int MAX_ATTEMPTS = 2; // one per mechanism (refront + migrate)
    static final long VERIFY_MS = 1_400L;

    /**
     * The only method that clears the tried set and attempt count.
     */
    synchronized void reset() {
        tried.clear();
        attempts = 0;
        lastAttemptAt = 0;
        attempted = blocked = recovered = windowGone = reported = false;
        lastMechanism = null;
        lastResult = null;
        lastDetail = "";
        blockedReason = "";
        allowRefront = allowMigrate = true;
    }

    /** Starts a new cover episode. */
    synchronized void beginEpisode() { recovered = reported = false; }

    /**
     * The tried set and attempt count stay, so later covers cannot retry mechanisms already used.
     */
    synchronized void onVisible() {
        // Visibility counts as recovery and clears any block.
        recovered = true;
        blocked = false;
        blockedReason = "";
    }

    /**
     * @return an executable Plan; {@code Decision.NONE} means the caller must not take any action
     */
    synchronized Plan evaluate(boolean covered, boolean userHidden, boolean relaunchPending,
                               boolean windowPresent, boolean visible, boolean systemFront,
                               boolean allowRefront, boolean allowMigrate,
                               long now) {
        // The flags are stored before any early return so that firstUntried, called later from
        // onResult, uses the latest permissions.
        this.allowRefront = allowRefront;
        this.allowMigrate = allowMigrate;
        // Checked in this order: idle, visible, window missing, not system front, blocked,
        // cooldown, cap, then the next mechanism.
        if (!covered || userHidden || relaunchPending) return new Plan(Decision.NONE, null, "idle");
        if (visible) { onVisible(); return new Plan(Decision.NONE, null, "visible"); }
        // Returned on every call while the window is missing. It does not count against attempts
        // and is not stopped by a block.
        if (!windowPresent) {
            windowGone = true;
            return new Plan(Decision.REBUILD, Mechanism.REBUILD, "window-gone");
        }
        if (!systemFront) return new Plan(Decision.NONE, null, "not-system-front");
        if (blocked) return new Plan(Decision.NONE, null, "blocked:" + blockedReason);
        // Attempt at 20000: a call at 23000 returns cooldown, and one at 25000 may proceed.
        if (attempted && now - lastAttemptAt < MIN_GAP_MS) return new Plan(Decision.NONE, null, "cooldown");
        // With two mechanisms and a cap of 2, the cap is reached once both have been attempted.
        if (attempts >= MAX_ATTEMPTS) {
            blocked = true;
            blockedReason = "attempt-cap";
            return new Plan(Decision.NONE, null, "attempt-cap");
        }
        Mechanism next = firstUntried();
        if (next == null) {
            blocked = true;
            blockedReason = "all-mechanisms-refused";
            return new Plan(Decision.NONE, null, "all-mechanisms-refused");
        }
        // The attempt is counted before the caller acts, so a result that never arrives still uses
        // up the mechanism.
        attempts++;
        lastAttemptAt = now;
        attempted = true;
        tried.add(next);
        lastMechanism = next;
        return new Plan(Decision.ATTEMPT, next, "attempt#" + attempts);
    }

    private Mechanism firstUntried() {
        // REBUILD is never chosen here. A mechanism the caller currently disallows is skipped
        // without being marked tried.
        for (Mechanism m : new Mechanism[]{Mechanism.IN_APP_MOVE_TO_FRONT, Mechanism.MAIN_STAGE_MIGRATE}) {
            if (m == Mechanism.IN_APP_MOVE_TO_FRONT && !allowRefront) continue;
            if (m == Mechanism.MAIN_STAGE_MIGRATE && !allowMigrate) continue;
            if (!tried.contains(m)) return m;
        }
        return null;
    }

    /**
     * Example: refront reports NOT_FRONTED, migrate is still untried, so nothing is blocked and
     * the next evaluate after 5 s returns migrate. A second NOT_FRONTED then blocks with
     * all-mechanisms-refused.
     */
    synchronized void onResult(Mechanism m, Result r, boolean covered, String detail, long now) {
        lastMechanism = m;
        lastResult = r;
        lastDetail = detail == null ? "" : detail;
        switch (r) {
            case RECOVERED:
                onVisible();
                break;
            // These outcomes block at once, without trying the remaining mechanism.
            case COMMAND_UNSUPPORTED:
                blocked = true;
                blockedReason = "command-unsupported";
                break;
            case PERMISSION_DENIED:
                blocked = true;
                blockedReason = "permission-denied";
                break;
            case SYSTEM_RETAKEN:
                blocked = true;
                blockedReason = "system-retaken";
                break;
            case TASK_NOT_FOUND:
            case WINDOW_GONE:
                // The next evaluate with no window present returns REBUILD. This flag itself is
                // cleared only by reset.
                windowGone = true;
                break;
            case NOT_FRONTED:
            default:
                // The mechanism ran but did not help; block once nothing is left to try.
                if (firstUntried() == null) {
                    blocked = true;
                    blockedReason = "all-mechanisms-refused";
                }
                break;
        }
    }

    synchronized boolean blocked() { return blocked; }

    synchronized boolean recovered() { return recovered; }

    synchronized boolean windowGone() { return windowGone; }

    synchronized int attempts() { return attempts; }

    synchronized Result lastResult() { return lastResult; }

    synchronized String blockedReason() { return blockedReason; }

    /** The detail reported with the last result. */
    synchronized String lastDetail() { return lastDetail; }

    /** Returns true once per episode when recovery is blocked. */
    synchronized boolean claimReport() {
        // reported is cleared by beginEpisode and reset, which allows one report per episode.
        if (reported || !blocked) return false;
        reported = true;
        return true;
    }

    /** Whether the mechanism has already been tried. */
    synchronized boolean tried(Mechanism m) { return tried.contains(m); }

    @Override public synchronized String toString() {
        return "attempts=" + attempts + "/" + MAX_ATTEMPTS + ", tried=" + tried
                + ", blocked=" + blocked + (blockedReason.isEmpty() ? "" : "(" + blockedReason + ")")
                + ", recovered=" + recovered + ", windowGone=" + windowGone
                + (lastResult == null ? "" : ", last=" + lastResult + "@" + lastMechanism
                + (lastDetail.isEmpty() ? "" : "[" + lastDetail + "]"));
    }
}
