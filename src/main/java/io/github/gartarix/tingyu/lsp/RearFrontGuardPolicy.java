/*
 * Decides a block from plain values only. Nothing is blocked without a held lease, with a recent
 * camera, or with a leased id of zero or below, and display 0 is exempt. Home resumes need the
 * leased display and the own window; moves need the package, or else the caller, to equal
 * REAR_CENTRE_PACKAGE.
 */
package io.github.gartarix.tingyu.lsp;

/**
 * Pure rear-front policy, kept free of framework types.
 */
final class RearFrontGuardPolicy {
    static final String REAR_CENTRE_PACKAGE = "com.xiaomi.subscreencenter";

    enum Path { MOVE_TASK, RESUME_HOME }

    private RearFrontGuardPolicy() { }

    static boolean block(
            Path path,
            boolean lyricsLeaseHeld,
            boolean cameraRecentlyOnLeasedDisplay,
            int leasedDisplayId,
            int targetDisplayId,
            String callerPackage,
            String targetPackage,
            boolean ownWindowOnTarget) {
        if (!lyricsLeaseHeld || cameraRecentlyOnLeasedDisplay || leasedDisplayId <= 0) return false;

        // Targets on the main display are never blocked.
        if (targetDisplayId == 0) return false;
        if (path == Path.RESUME_HOME) {
            // Home resumes are blocked only on the leased display, and only when our own window is there.
            if (targetDisplayId != leasedDisplayId) return false;
            return ownWindowOnTarget;
        }
        // A negative target, from an unfound task, still reaches the package check: for example,
        // target -1, leased 2 and caller REAR_CENTRE_PACKAGE with an unknown package gives a
        // block.
        if (targetDisplayId > 0 && targetDisplayId != leasedDisplayId) return false;
        if (targetPackage != null) return REAR_CENTRE_PACKAGE.equals(targetPackage);
        return REAR_CENTRE_PACKAGE.equals(callerPackage);
    }
}
