/*
 * Keeps a per-session state machine for a landscape request made through a Host, snapshotting the
 * host's requested, preferred and pose orientations when a session is activated. setLandscape asks
 * the host for landscape and, if the host is not yet landscape, marks the request pending and
 * schedules a 4-second timeout. configurationChanged or the timeout then settles it. reset leaves
 * landscape and picks a restore orientation from the entry snapshot. Each state change goes
 * through publish, which bumps a revision and hands the host an immutable State. stop blocks new
 * requests until resume is called.
 */
package io.github.gartarix.tingyu;

/** Tracks a session's local landscape request and restores the entry orientation afterwards. */
final class StageOrientation {
    /**
     * Everything the state machine does to the screen goes through these callbacks; cancel must
     * accept the same Runnable instance that was passed to schedule.
     */
    interface Host {
        boolean isLandscape();

        int requestedOrientation();

        int preferredOrientation();

        int poseOrientation();

        void requestLandscape();

        void requestOrientation(int orientation);

        void schedule(Runnable action, long delayMs);

        void cancel(Runnable action);

        void changed(State state);
    }

    /**
     * Immutable snapshot passed to Host.changed; a renderer can send revision back to setLandscape
     * so stale clicks are ignored.
     */
    static final class State {
        final String session;
        final boolean active;
        final boolean landscape;
        final boolean pending;
        final long revision;
        final String error;
        final String reason;

        State(String session, boolean active, boolean landscape, boolean pending, long revision,
              String error, String reason) {
            this.session = session;
            this.active = active;
            this.landscape = landscape;
            this.pending = pending;
            this.revision = revision;
            this.error = error;
            this.reason = reason;
        }
    }

    private final Host host;
    private String session = "";
    private boolean active;
    private boolean landscape;
    /**
     * True from a landscape request until the host reports landscape, the timeout fails it, or a
     * reset clears it.
     */
    private boolean pending;
    /**
     * Set by stop and cleared only by resume; while set, activate and setLandscape throw.
     */
    private boolean stopped;
    /**
     * Together with the next two fields, captured once per activation and used by reset to choose
     * the restore orientation.
     */
    private int entryOrientation;
    private int entryPreference;
    private int entryPose;
    /** True while the entry pose is held after leaving landscape. */
    private boolean holdingEntryPose;
    /**
     * Set when the last restore threw; activate refuses new sessions while it stays set, and the
     * next reset retries the restore.
     */
    private boolean restoreOutstanding;
    private long revision;
    /**
     * Bumped on every cancel, so a timeout already dequeued by the host compares its captured
     * value and does nothing.
     */
    private long timeoutGeneration;
    private String error;
    private String reason = "initial";
    private Runnable timeout;

    StageOrientation(Host host) {
        this.host = host;
    }

    State state() {
        return new State(session, active, landscape, pending, revision, error, reason);
    }

    /** Whether landscape overrides the phone fit. */
    boolean overridesPhoneFit() {
        return landscape;
    }

    /** Reapply landscape or the held entry pose; false when neither applies. */
    boolean applyPhoneFitOverride() {
        if (landscape) {
            host.requestLandscape();
            return true;
        }
        if (holdingEntryPose
                && host.preferredOrientation() == entryPreference) {
            host.requestOrientation(entryPose);
            return true;
        }
        // A change of preference since entry drops the held pose for good.
        holdingEntryPose = false;
        return false;
    }

    /** Begin ownership for the current display session and retain its entry orientation. */
    void activate(String nextSession) {
        if (nextSession == null || nextSession.isEmpty()) {
            throw new IllegalArgumentException("Stage session is required");
        }
        if (stopped) throw new IllegalStateException("主屏当前不可见，无法旋转舞台");
        // Re-activating the same live session is a no-op and does not bump the revision.
        if (active && session.equals(nextSession)) return;
        // Ends and restores any previous session first; that publishes "replaced", so a fresh
        // activation bumps the revision twice.
        reset("replaced", true);
        if (restoreOutstanding) {
            throw new IllegalStateException(error);
        }
        session = nextSession;
        active = true;
        error = null;
        entryOrientation = host.requestedOrientation();
        entryPreference = host.preferredOrientation();
        entryPose = host.poseOrientation();
        publish("activated");
    }

    void setLandscape(String requestedSession, boolean requestedLandscape) {
        setLandscape(requestedSession, requestedLandscape, -1L);
    }

    /**
     * Accept a click only when it names the currently active session. When the caller knows which
     * revision it rendered, also require that revision so no queued or recreated renderer can
     * change a newer state.
     */
    void setLandscape(String requestedSession, boolean requestedLandscape, long expectedRevision) {
        if (!active || !session.equals(requestedSession)) {
            throw new IllegalStateException("Stage session has ended");
        }
        // A revision mismatch is ignored silently rather than thrown; -1 skips the check.
        if (expectedRevision >= 0 && expectedRevision != revision) return;
        if (stopped) throw new IllegalStateException("主屏当前不可见，无法旋转舞台");
        // Turning landscape off keeps the session active and restores toward the entry pose.
        if (!requestedLandscape) {
            reset("button", false);
            return;
        }
        if (landscape) return;
        error = null;
        landscape = true;
        holdingEntryPose = false;
        try {
            host.requestLandscape();
            pending = !host.isLandscape();
            publish("button");
            if (pending) {
                final long generation = timeoutGeneration;
                timeout = () -> {
                    if (generation != timeoutGeneration) return;
                    timeout = null;
                    if (!landscape || !pending) return;
                    // The host may have rotated without a configuration callback, so this case
                    // settles the request as if the callback had arrived.
                    if (host.isLandscape()) {
                        configurationChanged();
                        return;
                    }
                    error = "系统未允许舞台横屏，请稍后重试";
                    reset("rotation-failed", false);
                };
                host.schedule(timeout, 4_000L);
            }
        } catch (RuntimeException e) {
            error = "无法旋转舞台：" + e.getMessage();
            reset("rotation-failed", false);
        }
    }

    /** Restore only the session that owns this exact activation. A later replacement is untouched. */
    void deactivate(String currentSession) {
        if (active && session.equals(currentSession)) reset("deactivated", true);
    }

    /** Leave the local landscape first. Return false when not in landscape. */
    boolean handleBack() {
        if (!landscape) return false;
        error = null;
        reset("back", false);
        return true;
    }

    void configurationChanged() {
        if (!landscape || !pending) return;
        if (host.isLandscape()) {
            cancelTimeout();
            pending = false;
            publish("configuration");
        }
    }

    void resume() {
        stopped = false;
    }

    void stop() {
        stopped = true;
        reset("stop", false);
    }

    void reset(String cause, boolean clearError) {
        cancelTimeout();
        // A restore is attempted only if something was overriding orientation, including a failed
        // earlier restore that needs a retry.
        final boolean wasOverriding = landscape || holdingEntryPose || restoreOutstanding;
        landscape = false;
        pending = false;
        holdingEntryPose = false;
        // Passing true ends the session and, below, restores entryOrientation instead of the pose;
        // the error field is not changed here.
        if (clearError) active = false;
        if (wasOverriding) {
            try {
                // A preference changed since entry wins over the entry snapshot.
                final int currentPreference = host.preferredOrientation();
                // A changed preference wins outright. Otherwise a button or back exit restores
                // entryPose and any other cause restores entryOrientation. For example, with
                // entryOrientation -1, entryPose 1 and an unchanged preference, a button exit
                // requests 1 and sets holdingEntryPose.
                final int restoreTarget = currentPreference != entryPreference
                        ? currentPreference
                        : (!clearError && currentPreference == entryPreference
                                && ("button".equals(cause) || "back".equals(cause))
                                ? entryPose : entryOrientation);
                if (!clearError && currentPreference == entryPreference
                        && ("button".equals(cause) || "back".equals(cause))) {
                    holdingEntryPose = restoreTarget != entryOrientation;
                }
                host.requestOrientation(restoreTarget);
                restoreOutstanding = false;
            } catch (RuntimeException e) {
                restoreOutstanding = true;
                error = "无法恢复屏幕方向：" + e.getMessage();
            }
        }
        // Publishes even when nothing changed, so every reset bumps the revision.
        publish(cause);
    }

    private void cancelTimeout() {
        timeoutGeneration++;
        if (timeout != null) {
            host.cancel(timeout);
            timeout = null;
        }
    }

    private void publish(String nextReason) {
        reason = nextReason;
        // The revision only increases, which is what setLandscape's expectedRevision check relies
        // on.
        revision++;
        host.changed(state());
    }
}
