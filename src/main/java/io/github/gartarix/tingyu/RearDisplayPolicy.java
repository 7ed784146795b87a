/*
 * Stateless rear-display checks. matching needs a non-empty selected package equal to the
 * controller owner. render adds activation and STATE_ON to the conditions of wanted, so the
 * display can be wanted but not rendered, for example while it is off.
 */
package io.github.gartarix.tingyu;

import android.view.Display;

/**
 * Pure rules for the rear display.
 */
final class RearDisplayPolicy {
    static boolean matching(String selectedPackage, String controllerOwner) {
        return selectedPackage != null && !selectedPackage.isEmpty()
                && selectedPackage.equals(controllerOwner);
    }

    /**
     * Accepted only while enabled and only for the controller's own display id.
     */
    static boolean closeCallback(int callbackDisplay, int controllerDisplay, boolean enabled) {
        return enabled && callbackDisplay == controllerDisplay;
    }

    static boolean render(boolean enabled, boolean activated, boolean userHidden,
                          boolean covered, int state) {
        return enabled && activated && !userHidden && !covered
                && state == Display.STATE_ON;
    }

    static boolean wanted(boolean enabled, boolean userHidden, boolean covered) {
        return enabled && !userHidden && !covered;
    }
}
