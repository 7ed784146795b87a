/*
 * Turns evidence about a display into RENEW, HOLD or STOP for the lease, as a pure function with
 * no state. The checks run in a fixed order: camera, renewal cap, lease liveness, positive
 * evidence, then a window known to be absent.
 */
package io.github.gartarix.tingyu.lsp;

final class RearWindowRenewPolicy {
    enum Decision {
        RENEW,
        HOLD,
        STOP
    }

    static final class Evidence {
        final WindowTreeProbe.Presence presence;
        final boolean ownActivityOnTop;
        final boolean cameraOnTop;
        final String probeReason;

        Evidence(WindowTreeProbe.Presence presence,
                 boolean ownActivityOnTop,
                 boolean cameraOnTop,
                 String probeReason) {
            // Null inputs are normalized, so later code never sees a null presence or reason.
            this.presence = presence == null ? WindowTreeProbe.Presence.UNKNOWN : presence;
            this.ownActivityOnTop = ownActivityOnTop;
            this.cameraOnTop = cameraOnTop;
            this.probeReason = probeReason == null ? "" : probeReason;
        }

        static Evidence unknown(String reason) {
            return new Evidence(WindowTreeProbe.Presence.UNKNOWN, false, false, reason);
        }

        /**
         * Either a window found in the tree or this app's activity on top counts as positive.
         */
        boolean positive() {
            return presence == WindowTreeProbe.Presence.PRESENT || ownActivityOnTop;
        }

        @Override
        public String toString() {
            return "presence=" + presence
                    + ",ownTop=" + ownActivityOnTop
                    + ",camera=" + cameraOnTop
                    + (probeReason.isEmpty() ? "" : ",why=" + probeReason);
        }
    }

    static final class Verdict {
        final Decision decision;
        final String reason;

        Verdict(Decision decision, String reason) {
            this.decision = decision;
            this.reason = reason;
        }

        @Override
        public String toString() {
            return decision + "(" + reason + ")";
        }
    }

    /**
     * Order matters: a camera on top beats everything, and the cap beats a live lease. For
     * example, PRESENT with renewals 240 and cap 240 gives STOP(renewal-cap). "own-activity" is
     * reported only when the top activity is ours but the window was not seen.
     */
    static Verdict decide(Evidence evidence, boolean leaseLive, int renewals, int cap) {
        if (evidence.cameraOnTop) {
            return new Verdict(Decision.STOP, "camera-on-top");
        }
        if (renewals >= cap) {
            return new Verdict(Decision.STOP, "renewal-cap");
        }
        if (!leaseLive) {
            return new Verdict(Decision.STOP, "lease-gone");
        }
        if (evidence.positive()) {
            return new Verdict(Decision.RENEW,
                    evidence.ownActivityOnTop && evidence.presence != WindowTreeProbe.Presence.PRESENT
                            ? "own-activity" : "own-window");
        }
        if (evidence.presence == WindowTreeProbe.Presence.ABSENT) {
            return new Verdict(Decision.STOP, "no-window");
        }
        // UNKNOWN presence with no activity of ours on top neither renews nor stops.
        return new Verdict(Decision.HOLD, "probe-unknown");
    }
}
