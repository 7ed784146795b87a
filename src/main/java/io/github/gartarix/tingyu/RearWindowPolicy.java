package io.github.gartarix.tingyu;

/**
 * Stateless policy for the rear window: timing and eligibility decisions kept pure enough to test
 * without the platform.
 */
final class RearWindowPolicy {
    private RearWindowPolicy() {
    }

    /** Poll interval for the camera state. */
    static long cameraBeatMs(boolean callInProgress, boolean cameraRecentlyChanged) {
        if (callInProgress) return 700L;
        if (cameraRecentlyChanged) return 3_000L;
        return 1_000L;
    }

    static boolean mayFinishForCamera(boolean cameraInUse) {
        return !cameraInUse;
    }

    /**
     * With the feature off this is always false; otherwise any one of the remaining conditions
     * allows reuse.
     */
    static boolean mayReuseWindow(boolean feature, boolean cameraPolicyActive, boolean noCamera, boolean cameraIdle,
            boolean explicitReopen) {
        if (!feature) return false;
        // Let Android choose its normal C-screen window while the camera owns the rear hardware.
        return !cameraPolicyActive || noCamera || cameraIdle || explicitReopen;
    }
}
