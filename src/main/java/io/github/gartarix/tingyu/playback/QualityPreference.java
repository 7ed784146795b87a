/*
 * Holds one process-wide quality string in a volatile field, defaulting to high; null or empty
 * values are ignored, so get never returns them.
 */
package io.github.gartarix.tingyu.playback;

/** Process-wide audio quality preference. */
public final class QualityPreference {
    private static volatile String value = "high";

    private QualityPreference() {
        throw new AssertionError();
    }

    public static void set(String quality) {
        if (quality != null && !quality.isEmpty()) value = quality;
    }

    public static String get() { return value; }

    /** Test-only reset to the default preference. */
    public static void resetForTest() { value = "high"; }
}
