/*
 * All methods synchronize on the instance, so checks and updates from different threads see one
 * consistent state. The caller asks for a verdict before a relight, then passes the main display's
 * state before and after to attribute. Lock and unlock only clear the per-session latch; nothing
 * here clears disabled.
 */
package io.github.gartarix.tingyu;

/**
 * Detects relights that woke the main display. Each confirmed main wake latches
 * the current lock session; after enough of them relighting is disabled.
 */
final class RearPanelRelightGuard {

    enum Verdict { RELIGHT, SKIP_MAIN_ON, STOP_SESSION, STOP_DISABLED }
    enum Attribution { NONE, USER_UNLOCK, OURS, OURS_FINAL }

    static final int MAX_CONFIRMED_MAIN_WAKES = 2;

    private boolean sessionLatched;
    private int confirmedMainWakes;
    private boolean disabled;
    private String lastReason = "not consulted";

    synchronized void onLock() {
        sessionLatched = false;
        // The lock is still recorded when relighting is disabled, but only the latch is cleared.
        lastReason = disabled ? "locked-but-disabled" : "locked";
    }

    synchronized void onUnlock() {
        sessionLatched = false;
        lastReason = "unlocked";
    }

    /**
     * Disabled takes precedence over the session latch, which takes precedence over a lit main
     * display.
     */
    synchronized Verdict verdict(boolean mainOn) {
        if (disabled) { lastReason = "disabled-after-" + confirmedMainWakes + "-main-wakes";
            return Verdict.STOP_DISABLED; }
        if (sessionLatched) { lastReason = "session-latched";
            return Verdict.STOP_SESSION; }
        if (mainOn) { lastReason = "main-on";
            return Verdict.SKIP_MAIN_ON; }
        lastReason = "relight";
        return Verdict.RELIGHT;
    }

    /**
     * Only an off-to-on change of the main display counts. Without relightCaused, the change is
     * put down to the user and no counter moves. Example: the first attributed wake latches the
     * session and returns OURS; the second reaches 2, disables relighting and returns OURS_FINAL.
     */
    synchronized Attribution attribute(boolean mainWasOn, boolean mainOnNow, boolean relightCaused) {
        if (mainWasOn || !mainOnNow) {
            lastReason = "main-unchanged";
            return Attribution.NONE;
        }
        if (!relightCaused) {
            lastReason = "main-on-by-user-unlock";
            return Attribution.USER_UNLOCK;
        }
        confirmedMainWakes++;
        sessionLatched = true;
        if (confirmedMainWakes >= MAX_CONFIRMED_MAIN_WAKES) {
            disabled = true;
            lastReason = "main-woken-by-relight-final";
            return Attribution.OURS_FINAL;
        }
        lastReason = "main-woken-by-relight";
        return Attribution.OURS;
    }

    synchronized boolean disabled() { return disabled; }
    synchronized int confirmedMainWakes() { return confirmedMainWakes; }

    synchronized String describe() {
        return "relightGuard={sessionLatched=" + sessionLatched
                + ", confirmedMainWakes=" + confirmedMainWakes + "/" + MAX_CONFIRMED_MAIN_WAKES
                + ", disabled=" + disabled
                + ", last=" + lastReason + "}";
    }
}
