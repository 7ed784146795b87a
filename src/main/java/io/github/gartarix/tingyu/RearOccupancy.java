/*
 * Tracks who holds the rear display and turns each observation into one action: yield to a camera
 * app, restore the own window, wake the panel, or do nothing. The caller fills a Look, passes it
 * to evaluate and carries out the returned action. After a RESTORE, the caller reports the outcome
 * to restoreFinished with the generation that was current at launch. The generation counter rises
 * on ownership changes and restore launches, so any older result is discarded. windowLost and
 * setDismissed feed outside events into the same state.
 */
package io.github.gartarix.tingyu;

import java.util.Locale;

final class RearOccupancy {
    /**
     * When the rear is lent out and looks are unreadable, the lend is kept until reads have failed
     * for this long without the device reporting busy.
     */
    static final long EVIDENCE_ESCAPE_MS = 12_000L;
    static final long WAKE_MIN_GAP_MS = 10_000L;
    /**
     * Consecutive readable non-camera looks needed before an external lend ends.
     */
    static final int RETURN_LOOKS_TO_RESTORE = 2;
    /**
     * Waits after a restore that found no window; backoff decides which entry applies.
     */
    private static final long[] RESTORE_BACKOFF_MS = {
            1_200L, 3_000L, 6_000L, 12_000L
    };
    private static final long RESTORE_SLOW_MS = 20_000L;

    enum Owner { SYSTEM, TINGYU, EXTERNAL, DISMISSED }
    enum Action { NONE, YIELD, RESTORE, WAKE }

    /**
     * Mutable snapshot of one observation, refilled through set.
     */
    static final class Look {
        boolean wanted;
        boolean readable;
        boolean deviceBusy;
        long unreadableFor;
        String frontPackage;
        int frontTaskId;
        boolean ownFront;
        boolean panelLit;
        long now;

        /**
         * Leaves deviceBusy false and unreadableFor at zero.
         */
        void set(boolean wanted, boolean readable, String frontPackage, int frontTaskId,
                 boolean ownFront, boolean panelLit, long now) {
            set(wanted, readable, frontPackage, frontTaskId, ownFront, panelLit, now, false, 0L);
        }

        void set(boolean wanted, boolean readable, String frontPackage, int frontTaskId,
                 boolean ownFront, boolean panelLit, long now,
                 boolean deviceBusy, long unreadableFor) {
            this.wanted = wanted;
            this.readable = readable;
            this.frontPackage = frontPackage;
            this.frontTaskId = frontTaskId;
            this.ownFront = ownFront;
            this.panelLit = panelLit;
            this.now = now;
            this.deviceBusy = deviceBusy;
            this.unreadableFor = unreadableFor;
        }

        String describe() {
            return "wanted=" + wanted + ", readable=" + readable + ", front=" + frontPackage
                    + ", task=" + frontTaskId + ", ownFront=" + ownFront + ", lit=" + panelLit
                    + ", deviceBusy=" + deviceBusy + ", unreadableFor=" + unreadableFor;
        }
    }

    private final String ownPackage;
    private Owner owner = Owner.SYSTEM;
    private RearLend lend;
    /**
     * Bumped on ownership changes and restore launches; restoreFinished acts only while it still
     * equals the generation the restore was reported with.
     */
    private long generation;
    private long lendIds;
    private long episodes;
    private long yields;
    private long restores;
    private boolean dismissed;
    private int returnLooks;
    private boolean pendingRestore;
    /**
     * A restore has been launched but not reported; inFlightGeneration is the generation it must
     * be reported with, so a stale report cannot clear a newer launch.
     */
    private boolean restoreInFlight;
    private long inFlightGeneration;
    private int restoreAttempts;
    /**
     * Earliest time for a retry; the first attempt of a round ignores it.
     */
    private long nextRestoreAt;
    private boolean woke;
    private long wakeAt;

    RearOccupancy(String ownPackage) {
        this.ownPackage = ownPackage == null ? "" : ownPackage;
    }

    Owner owner() { return owner; }
    RearLend lend() { return lend; }
    long generation() { return generation; }
    long episodes() { return episodes; }
    long yields() { return yields; }
    long restores() { return restores; }
    boolean externalOwned() { return owner == Owner.EXTERNAL; }
    boolean dismissed() { return dismissed; }

    void setDismissed(boolean out) {
        // Setting the same value changes nothing. A real change bumps the generation, which drops
        // any pending restore report, and clears all restore progress.
        if (dismissed == out) return;
        dismissed = out;
        generation++;
        pendingRestore = false;
        restoreInFlight = false;
        inFlightGeneration = 0L;
        returnLooks = 0;
        restoreAttempts = 0;
        nextRestoreAt = 0L;
        if (out) {
            // An active camera lend survives dismissal; evaluate turns it into DISMISSED once a
            // readable non-camera front app is seen.
            if (owner != Owner.EXTERNAL) {
                owner = Owner.DISMISSED;
                lend = null;
            }
        } else if (owner == Owner.DISMISSED) {
            owner = Owner.SYSTEM;
        }
    }

    Action evaluate(Look s) {
        if (dismissed) {
            if (s.readable && owner == Owner.EXTERNAL && !isCameraPackage(s.frontPackage)) {
                owner = Owner.DISMISSED;
                lend = null;
            }
            return Action.NONE;
        }
        // Unreadable looks are judged by device-busy and elapsed-time evidence instead of the
        // front package.
        if (!s.readable) return unreadable(s);

        boolean camera = isCameraPackage(s.frontPackage);
        // When not wanted, own or dismissed ownership falls back to SYSTEM, but an external lend
        // is kept and still needs return looks to end.
        if (!s.wanted) {
            if (owner != Owner.EXTERNAL && owner != Owner.SYSTEM) {
                owner = Owner.SYSTEM;
                lend = null;
                pendingRestore = false;
                restoreInFlight = false;
                inFlightGeneration = 0L;
                returnLooks = 0;
            }
            return Action.NONE;
        }

        if (camera) {
            // A camera still in front of an existing lend restarts the return count, so the return
            // looks must be consecutive.
            if (owner == Owner.EXTERNAL && lend != null) {
                returnLooks = 0;
                pendingRestore = false;
                return Action.NONE;
            }
            // A new lend gets a fresh id and counts as a new episode and yield; restore progress
            // is cleared so no retry is launched while the camera holds the rear.
            lend = new RearLend(RearLend.Reason.CAMERA, s.frontPackage,
                    s.frontTaskId, ++lendIds);
            owner = Owner.EXTERNAL;
            episodes++;
            generation++;
            yields++;
            returnLooks = 0;
            pendingRestore = false;
            restoreInFlight = false;
            inFlightGeneration = 0L;
            restoreAttempts = 0;
            nextRestoreAt = 0L;
            return Action.YIELD;
        }

        if (owner == Owner.EXTERNAL) {
            // Example: the first non-camera look sets returnLooks to 1 and returns NONE; the
            // second reaches 2, ends the lend and tries a restore.
            if (++returnLooks < RETURN_LOOKS_TO_RESTORE) return Action.NONE;
            owner = Owner.SYSTEM;
            lend = null;
            returnLooks = 0;
            pendingRestore = true;
            generation++;
            return restore(s);
        }

        if (pendingRestore) {
            // While a restore is unreported, nothing else is decided, including wakes.
            if (restoreInFlight) return Action.NONE;
            Action action = restore(s);
            // NONE here means the retry is still backing off, so the ownership and wake checks
            // below still run.
            if (action != Action.NONE) return action;
        }

        if (s.ownFront) {
            owner = Owner.TINGYU;
        } else if (owner == Owner.TINGYU) {
            owner = Owner.SYSTEM;
        }
        // Wakes a dark panel only when the own window is in front or owned, and at most once per
        // WAKE_MIN_GAP_MS; the first wake has no gap check. Example: with the last wake at 5000, a
        // look at 12000 is 7000 ms later and returns NONE, while one at 15000 returns WAKE.
        if (!s.panelLit && (s.ownFront || owner == Owner.TINGYU)
                && (!woke || s.now - wakeAt >= WAKE_MIN_GAP_MS)) {
            woke = true;
            wakeAt = s.now;
            return Action.WAKE;
        }
        return Action.NONE;
    }

    private Action unreadable(Look s) {
        if (owner == Owner.EXTERNAL) {
            // Example: unreadableFor 11999 keeps the lend, and 12000 ends it unless deviceBusy is
            // set.
            if (s.deviceBusy || s.unreadableFor < EVIDENCE_ESCAPE_MS) return Action.NONE;
            owner = Owner.SYSTEM;
            lend = null;
            returnLooks = 0;
            pendingRestore = true;
            generation++;
            return restore(s);
        }
        // A busy device with nothing readable is treated as a camera lend with a placeholder
        // package and task id -1.
        if (s.wanted && s.deviceBusy) {
            lend = new RearLend(RearLend.Reason.CAMERA,
                    "device-busy", -1, ++lendIds);
            owner = Owner.EXTERNAL;
            episodes++;
            generation++;
            yields++;
            returnLooks = 0;
            pendingRestore = false;
            restoreInFlight = false;
            inFlightGeneration = 0L;
            restoreAttempts = 0;
            nextRestoreAt = 0L;
            return Action.YIELD;
        }
        return Action.NONE;
    }

    private Action restore(Look s) {
        if (!s.wanted) return Action.NONE;
        if (restoreInFlight) return Action.NONE;
        // The first attempt of a round runs at once; later attempts wait for nextRestoreAt.
        if (restoreAttempts > 0 && s.now < nextRestoreAt) return Action.NONE;
        restoreAttempts++;
        restoreInFlight = true;
        // The launch itself bumps the generation, so generation() read right after a RESTORE
        // identifies this attempt.
        inFlightGeneration = ++generation;
        return Action.RESTORE;
    }

    boolean restoreFinished(boolean windowPresent, long lookGeneration, long now) {
        // The in-flight flag clears only for the launch it belongs to.
        if (lookGeneration == inFlightGeneration) {
            restoreInFlight = false;
            inFlightGeneration = 0L;
        }
        // A report from before a later ownership change returns false and changes nothing else.
        if (lookGeneration != generation) return false;
        if (windowPresent) {
            owner = Owner.TINGYU;
            pendingRestore = false;
            restoreAttempts = 0;
            nextRestoreAt = 0L;
            restores++;
            return true;
        }
        pendingRestore = true;
        // Schedules the next attempt. Example: a second failed attempt reported at 10000 gives
        // nextRestoreAt 13000.
        nextRestoreAt = now + backoff(restoreAttempts);
        return true;
    }

    void windowLost(long now) {
        // Has no effect while dismissed or lent out. An already pending restore keeps its attempt
        // count and backoff instead of starting over.
        if (dismissed || owner == Owner.EXTERNAL) return;
        owner = Owner.SYSTEM;
        if (!pendingRestore) {
            pendingRestore = true;
            restoreAttempts = 0;
            nextRestoreAt = now;
        }
    }

    /**
     * Maps attempts made to the wait before the next one: 0 or 1 gives 1200 ms, 2 gives 3000, 3
     * gives 6000, and 4 or more give RESTORE_SLOW_MS.
     */
    static long backoff(int attempts) {
        if (attempts <= 0) return RESTORE_BACKOFF_MS[0];
        return attempts >= RESTORE_BACKOFF_MS.length
                ? RESTORE_SLOW_MS : RESTORE_BACKOFF_MS[attempts - 1];
    }

    /**
     * Any package whose lower-cased name contains camera counts, except the own package and null
     * or empty names.
     */
    boolean isCameraPackage(String packageName) {
        if (packageName == null || packageName.isEmpty()) return false;
        if (packageName.equals(ownPackage)) return false;
        return packageName.toLowerCase(Locale.ROOT).contains("camera");
    }

    /**
     * nextRestoreIn shows the remaining wait clamped at zero, or a dash when no retry is
     * scheduled.
     */
    String describe(long now) {
        return "owner=" + owner + ", lend=" + (lend == null ? "-" : lend)
                + ", episodes=" + episodes + ", yields=" + yields
                + ", restores=" + restores + ", dismissed=" + dismissed
                + ", returnLooks=" + returnLooks
                + ", pendingRestore=" + pendingRestore
                + ", restoreInFlight=" + restoreInFlight
                + ", restoreAttempts=" + restoreAttempts
                + ", nextRestoreIn=" + (nextRestoreAt == 0L ? "-"
                : Math.max(0L, nextRestoreAt - now) + "ms")
                + ", generation=" + generation;
    }
}
