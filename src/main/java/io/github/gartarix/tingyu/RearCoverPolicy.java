package io.github.gartarix.tingyu;

import java.util.Locale;

/** Android-independent rules for the rear cover decision. */
final class RearCoverPolicy {
    private RearCoverPolicy() {}

    /**
     * Case-insensitive substring match, including the Chinese words for rear and back. Any name
     * containing one of them qualifies.
     */
    static boolean rearSensor(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.contains("rear") || lower.contains("back")
                || lower.contains("后置") || lower.contains("背部");
    }

    /**
     * True only when locked, battery is below 80%, and z carries nearly all of gravity (above 8.5
     * m/s²) with x and y under 3.
     */
    static boolean tabletop(float ax, float ay, float az, float batteryRatio,
            boolean screenLocked) {
        return screenLocked && batteryRatio < 0.8f && az > 8.5f
                && Math.abs(ax) < 3f && Math.abs(ay) < 3f;
    }

    /** Recovery is allowed unless the base rule refuses or a rebirth is scheduled while AOD is active. */
    static boolean mayRecoverWindow(boolean userHidden, boolean relaunchPending,
            boolean rebirthScheduled, boolean aodActive) {
        // A scheduled rebirth blocks recovery only while AOD is also active.
        return mayRecoverWindow(userHidden, relaunchPending)
                && (!rebirthScheduled || !aodActive);
    }

    static boolean mayRecoverWindow(boolean userHidden, boolean relaunchPending) {
        return !userHidden && !relaunchPending;
    }
}
