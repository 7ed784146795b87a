/*
 * Pure rules used by the probe, the admission hooks and the card owner: which package is this app,
 * whether a session still matches the watched one, whether a slot may host the renderer, and why
 * it may not.
 */
package io.github.gartarix.tingyu;

final class RearNativeCardPolicy {
    /**
     * Exact match; null is never own media.
     */
    static boolean ownMedia(String candidate) {
        return "io.github.gartarix.tingyu".equals(candidate);
    }

    /**
     * A null installed token accepts any non-null candidate, e.g. (null, t, false) is true and
     * (t1, t2, false) is false unless they are equal.
     */
    static boolean sameMediaSession(Object installed, Object candidate, boolean destroyed) {
        return !destroyed && candidate != null && (installed == null || installed.equals(candidate));
    }

    static boolean mayMount(String mediaPackage, boolean attached, boolean shown,
                            int slotDisplay, int targetDisplay, int width, int height) {
        return shown && mayPrepare(mediaPackage, attached, slotDisplay, targetDisplay,
                width, height);
    }

    /**
     * Slot 2 with target 0 passes and with target 3 fails; both dimensions must be positive.
     */
    static boolean mayPrepare(String mediaPackage, boolean attached, int slotDisplay,
                              int targetDisplay, int width, int height) {
        return ownMedia(mediaPackage) && attached && slotDisplay > 0
                && (targetDisplay <= 0 || slotDisplay == targetDisplay)
                && width > 0 && height > 0;
    }

    /**
     * Conditions are tested in order, so the first failing one picks the message.
     */
    static String blocker(boolean slotFound, String mediaPackage, boolean restoreApisReady) {
        if (!slotFound) return "native music card unavailable";
        if (mediaPackage == null) return "music card has no selected MediaController";
        if (!ownMedia(mediaPackage)) return "music card belongs to another app; takeover prohibited";
        if (!restoreApisReady) return "own music card found but symmetric restoration APIs incomplete";
        return "own native music card instance verified; renderer may mount after lifecycle checks";
    }
}
