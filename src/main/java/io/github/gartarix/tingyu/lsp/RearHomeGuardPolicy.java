package io.github.gartarix.tingyu.lsp;

import java.util.Locale;

/**
 * Decides whether the rear-screen home may start on, or be moved to, the leased rear display.
 *
 * The decisions are pure and data-free; the hooks in {@link RearHomeGuard} gather the inputs.
 */
final class RearHomeGuardPolicy {
    enum Decision {
        /** Abort the start or move. */
        BLOCK,
        /** Not our business; leave the start or move untouched. */
        ALLOW
    }

    /** The OEM rear-screen home package. */
    static final String REAR_CENTRE_PACKAGE = "com.xiaomi.subscreencenter";

    /**
     * Decide whether a task may be moved to the given display.
     *
     * @param packageName   package of the task's current top activity
     * @param displayId     target display of the move
     * @param leasedDisplay leased rear display id, or {@code <= 0} when nothing is leased
     * @param lyricsHeld    whether our lyrics own that display
     * @param cameraGrace   whether a camera session claimed the display within the grace window
     */
    static Decision evaluateMove(String packageName, int displayId, int leasedDisplay,
                                 boolean lyricsHeld, boolean cameraGrace) {
        // A move is blocked only when the lyrics hold a positive leased display and the move
        // targets exactly that display.
        if (!lyricsHeld || leasedDisplay <= 0 || displayId != leasedDisplay) {
            return Decision.ALLOW;
        }
        if (cameraGrace) {
            return Decision.ALLOW;
        }
        // Any task whose top is the rear package is blocked, whatever its activity class. Starts
        // are judged more narrowly than this.
        if (REAR_CENTRE_PACKAGE.equals(packageName)) {
            return Decision.BLOCK;
        }
        return Decision.ALLOW;
    }

    /**
     * Decide whether an activity start may proceed.
     *
     * @param packageName   package of the intent's component, or null
     * @param className     class of the intent's component, or null
     * @param launchHome    whether the intent carries the HOME category
     * @param launchDisplay requested launch display, or {@code < 0} when none
     * @param leasedDisplay leased rear display id, or {@code <= 0} when nothing is leased
     * @param lyricsHeld    whether our lyrics own the rear display right now
     * @param cameraGrace   whether a camera session claimed the display within the grace window
     */
    static Decision evaluateStart(String packageName, String className, boolean launchHome,
                                  int launchDisplay, int leasedDisplay,
                                  boolean lyricsHeld, boolean cameraGrace) {
        // Camera grace and "no lease" are checked before any component test, so they override
        // every block.
        if (!lyricsHeld || cameraGrace || leasedDisplay <= 0) {
            return Decision.ALLOW;
        }
        boolean rearHome = isRearHomeComponent(packageName, className);
        // A HOME intent without an explicit component.
        boolean homeDirection = launchHome && packageName == null;

        // Example with leased display 2. A componentless HOME start on display 2 is BLOCK, and the
        // same start on display 0 is ALLOW. A rear-package launcher class with display -1 is still
        // BLOCK.
        if (launchDisplay >= 0) {
            if (launchDisplay != leasedDisplay) {
                return Decision.ALLOW;
            }
            // On the leased display, any component from the rear package is blocked, even one
            // whose class matches none of the keywords.
            return rearHome || homeDirection || REAR_CENTRE_PACKAGE.equals(packageName)
                    ? Decision.BLOCK : Decision.ALLOW;
        }

        // Without a launch display only the rear home component itself is blocked.
        return rearHome ? Decision.BLOCK : Decision.ALLOW;
    }

    /**
     * Whether the component belongs to the rear home: its package, with no class or a class
     * whose name mentions launcher, home, aod or doze.
     */
    static boolean isRearHomeComponent(String packageName, String className) {
        if (!REAR_CENTRE_PACKAGE.equals(packageName)) {
            return false;
        }
        if (className == null) {
            return true;
        }
        // Locale.ROOT keeps the keyword match from changing with the device locale.
        String lower = className.toLowerCase(Locale.ROOT);
        return lower.contains("launcher") || lower.contains("home")
                || lower.contains("aod") || lower.contains("doze");
    }
}
