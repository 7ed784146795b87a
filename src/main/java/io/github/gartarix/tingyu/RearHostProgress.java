/*
 * Tracks how far a rear card show has progressed: update moves the milestone forward along ORDER
 * and records the latest waiting and error profiles, and describe formats all three.
 */
package io.github.gartarix.tingyu;

final class RearHostProgress {
    private static final String[] ORDER = {
            "show-received",
            "launcher",
            "card-available",
            "card-context",
            "created",
            "page-start",
            "html-ok",
            "html-complete",
            "html-script",
            "js-entry",
            "react-mounted",
            "state-config",
            "config-received",
            "configured",
            "ready-request",
            "page-ready",
            "drawn",
            "ready"
    };

    private int rank;
    private String milestone = "SHOW dispatched";
    private String waiting = "";
    private String error = "";

    void update(String status, String profile) {
        // rank is one past the index of the furthest status seen, so earlier or repeated statuses
        // are ignored. After "drawn" (rank 17), a later "created" (rank 5) leaves the milestone at
        // "drawn".
        for (int index = 0; index < ORDER.length; index++) {
            if (!ORDER[index].equals(status) || index + 1 <= rank) continue;
            rank = index + 1;
            milestone = status;
        }
        // Waiting and error profiles are not ranked, so the latest matching status overwrites
        // them.
        if ("attaching".equals(status)
                || "waiting-launcher".equals(status)
                || "view-state".equals(status)) {
            waiting = profile;
        }
        if ("web-error".equals(status)
                || "blocked".equals(status)
                || "failed".equals(status)) {
            error = profile;
        }
    }

    String describe() {
        return "milestone=" + milestone
                + ", waiting=" + waiting
                + ", error=" + error;
    }
}
