package io.github.gartarix.tingyu.lsp;

/** Pure arbitration rule for the Rear-AOD dream intervention. */
final class RearDreamPolicy {
    static final String REAR_AOD_PACKAGE = "com.xiaomi.subscreencenter";

    enum Decision { BLOCK, ALLOW }

    /**
     * Block only the Rear-AOD dream while the lyrics lease is held and no camera state was
     * recently seen on the leased display. A missing package is deliberately permissive.
     */
    static Decision evaluate(String dreamPackage, boolean lyricsLeaseHeld,
                             boolean cameraRecentlyOnLeasedDisplay) {
        // A null or empty package always allows, even while the lease is held.
        if (dreamPackage == null || dreamPackage.isEmpty()) return Decision.ALLOW;
        if (!REAR_AOD_PACKAGE.equals(dreamPackage)) return Decision.ALLOW;
        if (!lyricsLeaseHeld) return Decision.ALLOW;
        // Recent camera state on the leased display lets the dream through.
        return cameraRecentlyOnLeasedDisplay ? Decision.ALLOW : Decision.BLOCK;
    }

    /** Extract a package from either a "{pkg/cls}" description or a "pkg/cls" component string. */
    static String packageNameOf(String componentLike) {
        if (componentLike == null || componentLike.isEmpty()) return null;
        int opener = componentLike.indexOf('{');
        if (opener >= 0) {
            int slash = componentLike.indexOf('/', opener);
            // For example, "ComponentInfo{com.a/.B}" gives "com.a". "{/x}" gives null because the
            // package would be empty.
            if (slash > opener + 1) return componentLike.substring(opener + 1, slash);
            return null;
        }
        int slash = componentLike.indexOf('/');
        // A slash at index 0 or no slash at all gives null.
        if (slash <= 0) return null;
        String prefix = componentLike.substring(0, slash);
        // The prefix must contain a dot: "com.a/.B" gives "com.a", while "foo/bar" gives null.
        return prefix.contains(".") ? prefix : null;
    }
}
