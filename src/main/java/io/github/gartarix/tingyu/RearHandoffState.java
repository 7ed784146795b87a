/*
 * Tracks which side owns the rear display during camera use: the app's own window or the system
 * and camera. A caller fills an Observation and passes it to evaluate, which advances the state
 * and returns whether a release or a restore should be performed. The caller then reports the
 * outcome through releaseFinished or restoreFinished, and markActive and markSystemOwned force the
 * state from outside. Deadlines are absolute times on the caller's clock, a zero time means no
 * wait is set, and generation increments whenever ownership work starts or is abandoned.
 */
package io.github.gartarix.tingyu;

/** Transitions and recovery deadlines for rear-camera ownership. */
final class RearHandoffState {
    enum State {
        SYSTEM_OWNED, TINGYU_ACTIVE, CAMERA_TAKEOVER, RELEASING, CAMERA_OWNED,
        WAITING_CAMERA_EXIT, RESTORE_PENDING, TINGYU_RESTORING
    }

    enum Action { NONE, RELEASE, RESTORE }

    /**
     * Mutable probe results that set refills in place, so one instance can be reused for each
     * evaluation.
     */
    static final class Observation {
        boolean wanted;
        boolean deviceBusy;
        boolean rearCameraTask;
        boolean mainCameraTask;
        boolean taskReadable;
        boolean windowVisible;
        boolean restoreInFlight;

        void set(boolean wanted, boolean deviceBusy, boolean rearCameraTask,
                 boolean mainCameraTask, boolean taskReadable, boolean windowVisible,
                 boolean restoreInFlight) {
            this.wanted = wanted;
            this.deviceBusy = deviceBusy;
            this.rearCameraTask = rearCameraTask;
            this.mainCameraTask = mainCameraTask;
            this.taskReadable = taskReadable;
            this.windowVisible = windowVisible;
            this.restoreInFlight = restoreInFlight;
        }

        /** Any busy device or camera task on either display counts as camera use. */
        boolean camera() { return deviceBusy || rearCameraTask || mainCameraTask; }

        /**
         * Omits wanted and restoreInFlight.
         */
        String describe() {
            return "deviceBusy=" + deviceBusy + ", rearTaskCamera=" + rearCameraTask
                    + ", mainTaskCamera=" + mainCameraTask
                    + ", readable=" + taskReadable + ", visible=" + windowVisible;
        }
    }

    static final long EXIT_CONFIRM_MS = 800L;
    // Longer wait used when the foreground task could not be read.
    static final long EXIT_CONFIRM_UNVERIFIED_MS = 4000L;
    static final long RELEASE_TIMEOUT_MS = 3500L;
    /**
     * Delays after failed restores 1 to 3. From attempt MAX_FAST_RESTORE_ATTEMPTS onward,
     * RESTORE_SLOW_RETRY_MS is used instead.
     */
    private static final long[] RESTORE_BACKOFF_MS = {1200L, 3000L, 6000L, 12000L};
    static final long RESTORE_SLOW_RETRY_MS = 20000L;
    static final int MAX_FAST_RESTORE_ATTEMPTS = RESTORE_BACKOFF_MS.length;
    /**
     * Equals 4, the length of the backoff table.
     */
    static final int MAX_RELEASE_ATTEMPTS = MAX_FAST_RESTORE_ATTEMPTS;

    private State state = State.SYSTEM_OWNED;
    /**
     * Counts camera takeovers. Only takeOver increments it.
     */
    private long episode;
    private long generation;
    private int restoreAttempts;
    private int restores;
    private int cancelled;
    private int releaseFailures;
    private int releaseAttempts;
    private String reason = "boot";
    /**
     * Absolute time at which a pending release is considered to have timed out.
     */
    private long releaseDeadline;
    /**
     * Time the camera was first seen idle, or 0 while no exit is being timed.
     */
    private long exitSince;
    private long nextRestoreAt;

    State state() { return state; }
    long episode() { return episode; }
    long generation() { return generation; }
    int restoreAttempts() { return restoreAttempts; }
    int restores() { return restores; }
    int cancelled() { return cancelled; }
    int releaseFailures() { return releaseFailures; }
    String reason() { return reason; }
    long nextRestoreAt() { return nextRestoreAt; }

    /**
     * True for the four states from takeover up to confirmed camera exit. During these,
     * presentation is blocked and wake is refused.
     */
    boolean cameraOwned() {
        return state == State.CAMERA_TAKEOVER || state == State.RELEASING
                || state == State.CAMERA_OWNED || state == State.WAITING_CAMERA_EXIT;
    }

    boolean blocksPresentation() { return cameraOwned(); }
    boolean restoring() { return state == State.TINGYU_RESTORING; }
    boolean active() { return state == State.TINGYU_ACTIVE; }

    boolean allowsLease() { return state == State.TINGYU_ACTIVE; }
    boolean allowsSleep() { return state == State.TINGYU_ACTIVE; }
    boolean allowsWake() { return !cameraOwned(); }

    /**
     * Advances the state for one observation and returns what the caller should do. An unwanted
     * feature drops straight to SYSTEM_OWNED from any state and cancels a restore in progress.
     */
    Action evaluate(Observation observation, long now) {
        if (!observation.wanted) {
            if (state != State.SYSTEM_OWNED) {
                if (state == State.TINGYU_RESTORING) cancelled++;
                state = State.SYSTEM_OWNED;
                generation++;
                restoreAttempts = 0;
                nextRestoreAt = 0;
                exitSince = 0;
                releaseAttempts = 0;
                reason = "user-disabled";
            }
            return Action.NONE;
        }

        boolean camera = observation.camera();
        switch (state) {
            case SYSTEM_OWNED:
            case TINGYU_ACTIVE:
                if (camera) return takeOver(now, "camera-observed");
                // With no camera, window visibility alone chooses between active and system-owned.
                state = observation.windowVisible ? State.TINGYU_ACTIVE : State.SYSTEM_OWNED;
                return Action.NONE;
            case CAMERA_TAKEOVER:
                // The evaluation after a takeover starts a fresh release timeout rather than
                // releasing again.
                state = State.RELEASING;
                releaseDeadline = now + RELEASE_TIMEOUT_MS;
                return Action.NONE;
            case RELEASING:
                // After each timeout, attempts 1 to 3 return RELEASE with a new deadline, and the
                // fourth gives up. That is at least 4 × 3500 = 14000 ms after RELEASING began. If
                // the camera is already idle, the exit timer starts at the give-up.
                if (now < releaseDeadline) return Action.NONE;
                releaseAttempts++;
                if (releaseAttempts < MAX_RELEASE_ATTEMPTS) {
                    releaseDeadline = now + RELEASE_TIMEOUT_MS;
                    reason = "release-retry-" + releaseAttempts;
                    return Action.RELEASE;
                }
                releaseFailures++;
                state = State.CAMERA_OWNED;
                exitSince = camera ? 0 : now;
                reason = "release-gave-up";
                return Action.NONE;
            case CAMERA_OWNED:
            case WAITING_CAMERA_EXIT:
                // Camera use seen again restarts the exit wait from zero.
                if (camera) {
                    if (state != State.CAMERA_OWNED) reason = "camera-returned";
                    state = State.CAMERA_OWNED;
                    exitSince = 0;
                    return Action.NONE;
                }
                if (exitSince == 0) {
                    exitSince = now;
                    state = State.WAITING_CAMERA_EXIT;
                    reason = "camera-device-idle";
                    return Action.NONE;
                }
                // Example: the camera is first idle at 10000 ms. With a readable task, restore
                // becomes pending at 10800 ms or later; without one, at 14000 ms or later.
                long required = observation.taskReadable
                        ? EXIT_CONFIRM_MS : EXIT_CONFIRM_UNVERIFIED_MS;
                if (now - exitSince < required) {
                    state = State.WAITING_CAMERA_EXIT;
                    return Action.NONE;
                }
                exitSince = 0;
                state = State.RESTORE_PENDING;
                reason = observation.taskReadable ? "exit-confirmed" : "exit-unverified";
                // Falls through to attempt the restore in the same evaluation.
            case RESTORE_PENDING:
                // Camera use here starts a new takeover instead of restoring.
                if (camera) return takeOver(now, "camera-returned-during-restore");
                if (observation.restoreInFlight) return Action.NONE;
                if (now < nextRestoreAt) return Action.NONE;
                restoreAttempts++;
                // Each restore attempt bumps the generation, so the caller can tell attempts
                // apart.
                generation++;
                state = State.TINGYU_RESTORING;
                reason = "restore-" + restoreAttempts;
                return Action.RESTORE;
            case TINGYU_RESTORING:
                if (camera) return takeOver(now, "camera-returned-during-restore");
                return Action.NONE;
        }
        return Action.NONE;
    }

    /**
     * Ignored unless a release is under way. Both outcomes move to CAMERA_OWNED and clear the exit
     * timer, and an unscheduled release also counts as a failure.
     */
    void releaseFinished(boolean scheduled, long now) {
        if (state != State.RELEASING && state != State.CAMERA_TAKEOVER) return;
        releaseAttempts = 0;
        if (!scheduled) releaseFailures++;
        state = State.CAMERA_OWNED;
        exitSince = 0;
        reason = scheduled ? "released" : "release-failed";
    }

    /**
     * A failure returns to RESTORE_PENDING with a delay taken from the attempts so far: after the
     * first attempt the delay is 1200 ms, and after the fourth it is 20000 ms.
     */
    void restoreFinished(boolean success, long now) {
        if (state != State.TINGYU_RESTORING) return;
        if (success) {
            state = State.TINGYU_ACTIVE;
            restoreAttempts = 0;
            nextRestoreAt = 0;
            restores++;
            reason = "restored";
        } else {
            state = State.RESTORE_PENDING;
            nextRestoreAt = now + backoff(restoreAttempts);
            reason = "restore-failed";
        }
    }

    /**
     * Does nothing while the camera owns the display, so an outside report cannot override a
     * takeover. The generation is not changed.
     */
    void markActive() {
        if (state == State.CAMERA_TAKEOVER || state == State.RELEASING
                || state == State.CAMERA_OWNED || state == State.WAITING_CAMERA_EXIT) return;
        if (state != State.TINGYU_ACTIVE) reason = "active";
        state = State.TINGYU_ACTIVE;
        restoreAttempts = 0;
        nextRestoreAt = 0;
        exitSince = 0;
        releaseAttempts = 0;
    }

    /**
     * Applies from any state, including camera-owned ones, and counts a restore in progress as
     * cancelled.
     */
    void markSystemOwned(String why) {
        if (state == State.TINGYU_RESTORING) cancelled++;
        state = State.SYSTEM_OWNED;
        generation++;
        restoreAttempts = 0;
        nextRestoreAt = 0;
        exitSince = 0;
        releaseAttempts = 0;
        reason = why;
    }

    /**
     * Values of 0 or less give 1200 ms. Attempt 1 gives 1200 ms, 2 gives 3000 ms, 3 gives 6000 ms,
     * and 4 or more give 20000 ms.
     */
    static long backoff(int attempt) {
        if (attempt <= 0) return RESTORE_BACKOFF_MS[0];
        if (attempt >= MAX_FAST_RESTORE_ATTEMPTS) return RESTORE_SLOW_RETRY_MS;
        return RESTORE_BACKOFF_MS[Math.min(RESTORE_BACKOFF_MS.length - 1, attempt - 1)];
    }

    /**
     * Starts a new camera episode, resets every retry counter and the exit timer, and asks for an
     * immediate release. The release timeout counts from now.
     */
    private Action takeOver(long now, String why) {
        episode++;
        generation++;
        if (state == State.TINGYU_RESTORING) cancelled++;
        state = State.CAMERA_TAKEOVER;
        releaseDeadline = now + RELEASE_TIMEOUT_MS;
        releaseAttempts = 0;
        restoreAttempts = 0;
        nextRestoreAt = 0;
        exitSince = 0;
        reason = why;
        return Action.RELEASE;
    }

    /**
     * Shows the time left until the next restore, never less than zero, or "-" when no restore
     * wait is set.
     */
    String describe(long now) {
        return "handoff=" + state.name()
                + ", cameraEpisode=" + episode
                + ", handoffGen=" + generation
                + ", restoreAttempts=" + restoreAttempts
                + ", restores=" + restores
                + ", cancelledAttempts=" + cancelled
                + ", releaseFailures=" + releaseFailures
                + ", releaseRetries=" + releaseAttempts
                + ", nextRestoreIn=" + (nextRestoreAt == 0 ? "-" : Math.max(0, nextRestoreAt - now) + "ms")
                + ", handoffReason=" + reason;
    }
}
