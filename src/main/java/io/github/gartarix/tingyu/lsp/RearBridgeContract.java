/*
 * Shared identifiers and checks for the link between the hooked system process and the app. They
 * cover the provider authority, package, activity, permission, request action, protocol version
 * and operation codes. There are also static checks on rear display sizes, session tokens and
 * package names.
 */
package io.github.gartarix.tingyu.lsp;

import java.util.Locale;

public final class RearBridgeContract {
    public static final String AUTHORITY = "io.github.gartarix.tingyu.lsp";
    public static final String PACKAGE = "io.github.gartarix.tingyu";
    public static final String ACTIVITY = "io.github.gartarix.tingyu.RearLyricsActivity";
    public static final String PERMISSION = "io.github.gartarix.tingyu.permission.LSP_CONNECT";
    public static final String REQUEST = "io.github.gartarix.tingyu.LSP_CONNECT";
    public static final String DESCRIPTOR = "io.github.gartarix.tingyu.REAR_LYRICS_V2";
    public static final int VERSION = 7;
    public static final int HOLD_POWER = 7;
    public static final int RELEASE_POWER = 8;
    public static final int LOG_SNAPSHOT = 9;
    public static final int FRONT_PROBE = 10;
    public static final int HOLD_CARD_POWER = 11;

    private RearBridgeContract() {}

    /**
     * The order of the two widths does not matter, so (904, 572) and (572, 904) both match. Only
     * the exact pairs 572 by 904 and 596 by 976 count.
     */
    public static boolean isRearSize(int firstWidth, int secondWidth) {
        int narrow = Math.min(firstWidth, secondWidth);
        int wide = Math.max(firstWidth, secondWidth);
        return (narrow == 572 && wide == 904) || (narrow == 596 && wide == 976);
    }

    /**
     * Accepts 1 to 160 characters, using only letters, digits, underscore and hyphen, and rejects
     * null or empty. RearDisplayLease.acquire relies on this check to refuse a bad token.
     */
    public static boolean validSession(String session) {
        return session != null
                && session.length() > 0
                && session.length() <= 160
                && session.matches("[A-Za-z0-9_-]+");
    }

    /**
     * Lower-casing with Locale.ROOT keeps the substring test independent of the device language.
     */
    public static boolean isCameraPackage(String packageName) {
        return packageName != null
                && packageName.toLowerCase(Locale.ROOT).contains("camera");
    }

    public static boolean isSystemOverlay(String packageName) {
        if (packageName == null) {
            return false;
        }
        String value = packageName.toLowerCase(Locale.ROOT);
        // "android" and systemui must match exactly, the keyguard and aod names match as prefixes,
        // and the last two match anywhere in the name.
        return value.equals("android")
                || value.equals("com.android.systemui")
                || value.startsWith("com.miui.keyguard")
                || value.startsWith("com.miui.aod")
                || value.contains("miui.rearscreen")
                || value.contains("backscreen");
    }
}
