/*
 * Decides whether the rear card paints normally, paints in AOD mode, or stays hidden.
 * Transition.resolve is the stateful path. It checks preconditions in a fixed order and reports
 * the first that fails, shows the card once the current card has drawn, and otherwise allows AOD
 * during a short window after an AOD change. FrameEvidence supplies that drawn flag: within one
 * epoch, content and visual readiness must both be recorded before recordDraw counts. mode is a
 * stateless rule with fewer inputs, and layoutValid checks measured sizes.
 */
package io.github.gartarix.tingyu;

import android.view.Display;

/**
 * A pure description of the only states in which the rear card paints.
 */
final class RearCardRenderPolicy {
    enum Mode { NORMAL, AOD, HIDDEN }

    /** How long after an AOD change a verified AOD transition may still be shown. */
    static final long TRANSITION_MS = 1500L;

    /**
     * remainingMs is nonzero only for the AOD transition decision, where it is the time left in
     * the window.
     */
    static final class Decision {
        final Mode mode;
        final String reason;
        final long remainingMs;

        Decision(Mode mode, String reason, long remainingMs) {
            this.mode = mode;
            this.reason = reason;
            this.remainingMs = remainingMs;
        }
    }

    /** Tracks per-epoch evidence that content and visuals are ready before a draw counts. */
    static final class FrameEvidence {
        /**
         * -1 means no epoch has begun. Each of the other fields holds the epoch in which that step
         * happened, so a new epoch invalidates them without extra flags.
         */
        private long epoch = -1L;
        private long visual = -1L;
        private long content = -1L;
        private long drawn = -1L;

        /**
         * Calling again with the current epoch keeps the evidence already gathered; only a
         * different epoch resets it.
         */
        void begin(long epoch) {
            if (epoch != this.epoch) {
                this.epoch = epoch;
                visual = -1L;
                content = -1L;
                drawn = -1L;
            }
        }

        /**
         * Returns false before any begin or for another epoch, so a late callback from an earlier
         * epoch is ignored.
         */
        boolean contentReady(long epoch) {
            if (this.epoch < 0 || epoch != this.epoch) return false;
            content = epoch;
            return true;
        }

        boolean visualReady(long epoch) {
            if (this.epoch < 0 || epoch != this.epoch) return false;
            visual = epoch;
            return true;
        }

        /**
         * Content and visual readiness may arrive in either order, but both must match the current
         * epoch.
         */
        boolean recordDraw(long epoch) {
            if (this.epoch < 0 || epoch != this.epoch
                    || visual != this.epoch || content != this.epoch) return false;
            drawn = epoch;
            return true;
        }

        boolean drawn(long epoch) {
            return this.epoch >= 0 && epoch == this.epoch && drawn == this.epoch;
        }
    }

    /** Stateful wrapper that remembers the last AOD state and its transition window. */
    static final class Transition {
        /**
         * until is the end of the transition window, in the caller's nowMs clock. previousAod
         * starts false.
         */
        private long until;
        private boolean previousAod;

        Decision resolve(boolean bridgeSelected, boolean mediaSession, boolean managerBound,
                boolean cardCentered, boolean cardActive, boolean rearAttached, boolean currentDrawn,
                boolean v2Supported, boolean aodEnabled, boolean aodRequested, int state, long nowMs) {
            boolean aod = aodRequested || state == Display.STATE_DOZE || state == Display.STATE_DOZE_SUSPEND;
            // Every AOD flip in either direction restarts the window. Entering AOD at nowMs 10000
            // sets until to 11500.
            if (aod != previousAod) {
                until = nowMs + TRANSITION_MS;
                previousAod = aod;
            }
            // Order matters: only the first failing condition is reported. Every state other than
            // ON, DOZE and DOZE_SUSPEND counts as display-off.
            String denied = !bridgeSelected ? "lease-lost"
                    : !mediaSession ? "media-session-lost"
                    : !managerBound ? "binding-lost"
                    : !rearAttached ? "detached"
                    : state != Display.STATE_ON && state != Display.STATE_DOZE
                            && state != Display.STATE_DOZE_SUSPEND ? "display-off"
                    : aod && !aodEnabled ? "aod-disabled"
                    : !cardCentered ? "card-not-center"
                    : null;
            if (denied != null) {
                // Clearing the window means a later call cannot show a transition frame without a
                // fresh AOD change.
                until = 0L;
                return new Decision(Mode.HIDDEN, denied, 0L);
            }
            if (cardActive && currentDrawn) {
                return new Decision(aod
                        ? Mode.AOD
                        : Mode.NORMAL, "current-card", 0L);
            }
            // AOD flip at 10000, card not yet drawn: a call at 10600 returns AOD with 900 ms
            // remaining, and a call at 11500 falls through to hidden. This returns Mode.AOD
            // whichever direction the last flip went.
            if (v2Supported && aodEnabled && until > nowMs) {
                return new Decision(Mode.AOD, "verified-aod-transition", until - nowMs);
            }
            return new Decision(Mode.HIDDEN, !cardActive ? "card-inactive" : "card-not-shown", 0L);
        }
    }

    /** Paints only with a selected bridge, a media session and a bound manager on a lit display. */
    static Mode mode(boolean bridgeSelected, boolean mediaSession, boolean managerBound,
            boolean aodEnabled, boolean aodRequested, int state) {
        // Unlike resolve, this ignores card state and attachment.
        if (!bridgeSelected || !mediaSession || !managerBound || state == Display.STATE_UNKNOWN
                || state == Display.STATE_OFF) return Mode.HIDDEN;
        // An AOD request wins over STATE_ON.
        if (aodRequested || state == Display.STATE_DOZE || state == Display.STATE_DOZE_SUSPEND) {
            return aodEnabled ? Mode.AOD : Mode.HIDDEN;
        }
        if (state == Display.STATE_ON) return Mode.NORMAL;
        // Any other display state stays hidden.
        return Mode.HIDDEN;
    }

    /** Dimensions must be finite, match the expected size within 2 and contain the adjusted size. */
    static boolean layoutValid(double width, double height, double expectedWidth, double expectedHeight,
            double adjustedWidth, double adjustedHeight) {
        // Example: a measured width of 1080 against an expected 1081.5 passes, while 1084 fails.
        // The adjusted size must exceed 1 and fit inside the measured size.
        return Double.isFinite(width) && Double.isFinite(height)
                && Double.isFinite(expectedWidth) && Double.isFinite(expectedHeight)
                && Double.isFinite(adjustedWidth) && Double.isFinite(adjustedHeight)
                && width > 1 && height > 1
                && Math.abs(width - expectedWidth) <= 2.0
                && Math.abs(height - expectedHeight) <= 2.0
                && adjustedWidth > 1 && adjustedHeight > 1
                && adjustedWidth <= width
                && adjustedHeight <= height;
    }
}
