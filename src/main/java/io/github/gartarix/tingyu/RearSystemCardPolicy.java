/*
 * Decides whether a system card slot counts as this app's music card, from the bundle strings and
 * the structural flags.
 */
package io.github.gartarix.tingyu;

final class RearSystemCardPolicy {
    static boolean eligible(String widgetPackage, String business, String creator, String miniPackage,
                            boolean associated, boolean center, boolean bound) {
        // The creator can be either this package or the unified music package. Every one of the
        // three flags must also be true.
        return "unified.music".equals(widgetPackage)
                && "music".equals(business)
                && "io.github.gartarix.tingyu".equals(miniPackage)
                && ("io.github.gartarix.tingyu".equals(creator) || "unified.music".equals(creator))
                && associated && center && bound;
    }

    /** Requires visibility in addition to full eligibility. */
    static boolean registered(String widgetPackage, String business, String creator, String miniPackage,
                              boolean visible) {
        // Passes true for all three flags, so the result depends on the four strings and visible.
        return visible && eligible(widgetPackage, business, creator, miniPackage, true, true, true);
    }

    private RearSystemCardPolicy() {}
}
