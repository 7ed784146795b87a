/*
 * Holds one lease on one display, tied to a session token and an expiry time on the
 * elapsedRealtime clock. acquire replaces any existing lease and returns the display it had, so
 * the caller can restore that display. renewForWindow extends a lyrics lease, never a card lease,
 * at most MAX_WINDOW_RENEWALS times. release, clear and expire all reset the fields through
 * clearWith and record why the lease ended. Every public method locks the instance, so the hooks
 * and the timer thread can share one lease.
 */
package io.github.gartarix.tingyu.lsp;

import android.os.SystemClock;

final class RearDisplayLease {
    static final long TIMEOUT_MS = 60_000L;
    static final long CARD_TIMEOUT_MS = 12_000L;
    static final long WINDOW_RENEW_MS = 30_000L;
    static final int MAX_WINDOW_RENEWALS = 240;
    /**
     * -1 means no lease; every check treats a display of 0 or below as not leased.
     */
    private int display = -1;
    private String session = "";
    private long until;
    private int windowRenewals;
    private boolean card;
    private String lastEnd = "";

    synchronized int acquire(int displayId, String sessionToken, long now) {
        // Validation runs before any field changes, so a rejected call leaves the current lease
        // intact.
        if (displayId <= 0 || !RearBridgeContract.validSession(sessionToken)) {
            throw new IllegalArgumentException("Invalid rear lease");
        }
        int previous = display;
        display = displayId;
        session = sessionToken;
        until = now + TIMEOUT_MS;
        windowRenewals = 0;
        card = false;
        // Returns -1 when there was no lease, and the same id when the same display is leased
        // again.
        return previous;
    }

    /**
     * Short card lease: same as {@link #acquire} but flagged as a card and
     * limited to {@link #CARD_TIMEOUT_MS}; it is never renewed for a window.
     */
    synchronized int acquireCard(int displayId, String sessionToken, long now) {
        // acquire resets card to false, so the flag and the shorter expiry must be set after it.
        int previous = acquire(displayId, sessionToken, now);
        card = true;
        until = now + CARD_TIMEOUT_MS;
        return previous;
    }

    synchronized boolean isCard() { return card; }

    synchronized boolean holds(int displayId, long now) {
        // The lease has lapsed once now reaches until. For example, a lease acquired at 1000 holds
        // through 60999.
        return displayId > 0 && displayId == display && now < until;
    }

    /**
     * Whether the held lease still applies to what is focused on the display:
     * for a card only the subscreen center or a system overlay, otherwise the
     * lyrics activity, a narrow window, or a present system/empty window, but
     * never a camera.
     */
    synchronized boolean holdsWindow(int displayId, String focusedPackage, String focusedActivity,
            WindowTreeProbe.Presence presence, boolean narrowWindow, long now) {
        if (!holds(displayId, now)) return false;
        if (card) {
            if (RearBridgeContract.isCameraPackage(focusedPackage)) return false;
            return "com.xiaomi.subscreencenter".equals(focusedPackage)
                    || RearBridgeContract.isSystemOverlay(focusedPackage);
        }
        if (RearBridgeContract.PACKAGE.equals(focusedPackage)
                && RearBridgeContract.ACTIVITY.equals(focusedActivity)) return true;
        // The camera check comes before the narrow-window check, so a narrow camera window still
        // ends the lease.
        if (RearBridgeContract.isCameraPackage(focusedPackage)) return false;
        if (narrowWindow) return true;
        if (RearBridgeContract.isSystemOverlay(focusedPackage)
                || focusedPackage == null || focusedPackage.isEmpty()) {
            // With a system overlay or no focused package, any presence except ABSENT keeps the
            // lease.
            return presence != WindowTreeProbe.Presence.ABSENT;
        }
        return false;
    }

    synchronized boolean renewForWindow(int displayId, long now) {
        // Renewal is refused for a card, another display, a reached cap or a lease that has
        // already lapsed. At most 240 renewals of 60 s each can follow the first lease.
        if (card || displayId <= 0 || displayId != display
                || windowRenewals >= MAX_WINDOW_RENEWALS || now >= until) return false;
        windowRenewals++;
        // The expiry is reset to 60 s from now, not added to the old expiry time.
        until = now + TIMEOUT_MS;
        return true;
    }

    synchronized int displayId() { return display; }

    synchronized int windowRenewals() { return windowRenewals; }

    synchronized String sessionToken() { return session; }

    synchronized boolean release(int displayId, String sessionToken) {
        // Both the display and the session must match. A null token fails because
        // String.equals(null) is false.
        if (displayId != display || !session.equals(sessionToken)) return false;
        clearWith("release by client after " + windowRenewals + " renewals");
        return true;
    }

    synchronized int clear() {
        return clearWith("cleared");
    }

    synchronized int expire(long now) {
        // Returns -1 when there is no lease or it is still valid, so a positive result means the
        // lease has just been ended.
        if (display <= 0 || now < until) return -1;
        return clearWith("expired after " + windowRenewals + " renewals");
    }

    private int clearWith(String reason) {
        int previous = display;
        // lastEnd changes only when a lease actually existed, so clearing an empty lease keeps the
        // previous reason.
        if (previous > 0) lastEnd = reason;
        display = -1;
        session = "";
        until = 0L;
        windowRenewals = 0;
        card = false;
        return previous;
    }

    synchronized String lastEnd() { return lastEnd; }

    synchronized long remaining(long now) {
        return display > 0 ? Math.max(0L, until - now) : 0L;
    }

    synchronized String describe() {
        if (display <= 0) return "lease=none";
        return "lease=display" + display
                + ", session=" + session.substring(0, Math.min(8, session.length())) + "…"
                + ", remainingMs=" + Math.max(0L, until - SystemClock.elapsedRealtime())
                + ", card=" + card
                + ", windowRenewals=" + windowRenewals
                + (lastEnd.isEmpty() ? "" : ", lastEnd=" + lastEnd);
    }
}
