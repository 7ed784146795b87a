/*
 * Pure decision helpers for the rear host card: each static method folds the flags, counters and
 * timestamps its caller passes in into one boolean or a status string, and the class keeps no
 * state. The limits and the rear-state-on value are shared constants, and RearHostPreparation also
 * reads STATE_ON.
 */
package io.github.gartarix.tingyu;

final class RearHostPolicy {
    static final long LAUNCH_GAP_MS = 6000L;
    static final int MAX_LAUNCH_REQUESTS = 2;
    static final int MAX_REBINDS = 4;
    static final long EXIT_WINDOW_MS = 1500L;
    static final int STATE_ON = 2;

    private RearHostPolicy() {}

    /**
     * Any "paused" transition clears the drawn state, while "card-collapsed" does so only when the
     * previous state was "HIDDEN"; every other pair keeps it.
     */
    static boolean invalidatesDrawnState(String transition, String previousState) {
        return "paused".equals(transition)
                || ("card-collapsed".equals(transition) && "HIDDEN".equals(previousState));
    }

    static boolean validSession(String session) {
        // matches needs the whole string to fit, so a session is 16 to 80 ASCII letters, digits or
        // hyphens. A 15-character id or one with an underscore fails, and null is refused before
        // the regex runs.
        return session != null && session.matches("[a-zA-Z0-9-]{16,80}");
    }

    static boolean retainCardOwnership(
            boolean hostBound,
            boolean protocolCompatible,
            boolean hostReportedEdge,
            boolean observedStateStale,
            boolean shade,
            int rearState) {
        // Puts the shade and rear-state-on checks in front of the four-flag overload, which is
        // consulted only when both hold.
        return shade
                && rearState == STATE_ON
                && retainCardOwnership(
                        hostBound, protocolCompatible, hostReportedEdge, observedStateStale);
    }

    static String describe(int rebinds, int launchRequests) {
        // With rebinds 1 and launches 0 this gives "rebinds=1/4, launches=0/2".
        return "rebinds=" + rebinds + '/' + MAX_REBINDS
                + ", launches=" + launchRequests + '/' + MAX_LAUNCH_REQUESTS;
    }

    static boolean acceptRegistration(
            int connectedPriority,
            boolean hasConnection,
            boolean sameProcessShutdown,
            int candidatePriority) {
        // An empty slot always accepts. A live connection wins against any candidate while its own
        // process shuts down, and otherwise ties go to the newcomer: with a connected priority of
        // 2, a candidate of 2 wins and a candidate of 1 loses.
        if (!hasConnection) return true;
        if (sameProcessShutdown) return false;
        return candidatePriority >= connectedPriority;
    }

    static boolean mayLaunch(
            boolean managerStopped,
            boolean launching,
            boolean suppressed,
            int observedHostCount,
            int rearState,
            int launchRequests,
            long lastLaunchedAt,
            long backoffUntil,
            long now) {
        // Every condition must hold: nothing stopped or already launching, at least one observed
        // host, the rear state on, fewer than two requests made, the clock not behind the last
        // launch, and no backoff set (backoffUntil zero or negative).
        return !managerStopped
                && !launching
                && !suppressed
                && observedHostCount > 0
                && rearState == STATE_ON
                && launchRequests < MAX_LAUNCH_REQUESTS
                && now >= lastLaunchedAt
                && backoffUntil <= 0L;
    }

    static boolean mayRebind(int connectAttempts) {
        return connectAttempts < MAX_REBINDS;
    }

    static boolean mayStart(int requestGeneration, int currentGeneration, boolean attemptRunning) {
        // A start goes ahead only for the current generation while an attempt is marked running.
        return requestGeneration == currentGeneration && attemptRunning;
    }

    static boolean mayWake(
            boolean preferenceEnabled,
            boolean deviceIdle,
            boolean keyguardLocked,
            boolean suppressed,
            boolean powerReceiverRegistered) {
        return preferenceEnabled
                && !deviceIdle
                && !keyguardLocked
                && !suppressed
                && !powerReceiverRegistered;
    }

    static boolean render(
            boolean sceneAvailable,
            boolean managerStopped,
            boolean foldStatePresent,
            boolean targetCardVisible,
            int observedHostCount,
            int rearState) {
        return sceneAvailable
                && !managerStopped
                && foldStatePresent
                && targetCardVisible
                && observedHostCount > 0
                && rearState == STATE_ON;
    }

    static boolean requiresNewView(
            boolean hasView, boolean lifecycleCanHandleHardDetach, boolean samePresentation) {
        // An existing view is reused only for the same presentation, and even then not when the
        // lifecycle can handle a hard detach.
        return !hasView || lifecycleCanHandleHardDetach || !samePresentation;
    }

    static boolean retainCardOwnership(
            boolean hostBound,
            boolean protocolCompatible,
            boolean hostReportedEdge,
            boolean observedStateStale) {
        // Ownership needs a bound host with a compatible protocol that reported the edge itself,
        // and an observed state that is not stale.
        return hostBound
                && protocolCompatible
                && hostReportedEdge
                && !observedStateStale;
    }

    static boolean userExit(
            boolean shade,
            boolean keyguardLocked,
            boolean lifecycleExiting,
            long hideDispatchedAt,
            long dismissedAt) {
        // A dismissal counts as a user exit only from the shade, unlocked, outside a lifecycle
        // exit and within 1500 ms after a recorded hide. A hide at 10000 with a dismissal at 11200
        // qualifies, one at 11600 does not, and a negative hideDispatchedAt means no hide was
        // recorded.
        return shade
                && !keyguardLocked
                && !lifecycleExiting
                && hideDispatchedAt >= 0L
                && dismissedAt >= hideDispatchedAt
                && dismissedAt - hideDispatchedAt <= EXIT_WINDOW_MS;
    }
}
