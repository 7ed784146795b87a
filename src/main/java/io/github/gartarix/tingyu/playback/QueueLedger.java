/*
 * Decides whether a prepare request's queue is accepted as given, accepted with leading rows
 * trimmed from the player window, or rejected. The decision depends on where the request's current
 * key sits in the sequential order.
 */
package io.github.gartarix.tingyu.playback;

import java.util.ArrayList;
import java.util.List;

/** Pure queue-boundary decisions. */
final class QueueLedger {
    /**
     * EMPTY and OK carry no trim; TRIMMED carries one; STALE_ANCHOR is the only rejection.
     */
    enum Reason { OK, TRIMMED, EMPTY, STALE_ANCHOR }

    static final class Plan {
        final boolean accepted;
        final Reason reason;
        /** Number of leading rows that the player window must omit. */
        final int trim;
        /** Current key of the request. */
        final String currentKey;

        private Plan(boolean accepted, Reason reason, int trim, String currentKey) {
            this.accepted = accepted;
            this.reason = reason;
            this.trim = trim;
            this.currentKey = currentKey;
        }

        /**
         * Requested 10 with trim 3 gives 7; a rejected plan gives 0.
         */
        int acceptedCount(int requestedCount) {
            return accepted ? Math.max(0, requestedCount - trim) : 0;
        }
    }

    private QueueLedger() {}

    /**
     * Reconciles one prepare request against the observed current key. When the
     * observed key differs from the request's current key, the sequential order
     * is trimmed up to and including that key; if the key is missing from the
     * order, the request is rejected.
     */
    static Plan reconcile(List<String> queue,
                          int startIndex,
                          String observedCurrentKey,
                          List<String> sequentialOrder) {
        boolean hasIndex = startIndex >= 0 && startIndex < queue.size();
        String currentKey = hasIndex ? queue.get(startIndex) : "";
        // An empty order is accepted untrimmed, whatever key was observed.
        if (sequentialOrder.isEmpty()) return new Plan(true, Reason.EMPTY, 0, currentKey);
        // An out-of-range start index is accepted with no current key.
        if (!hasIndex) return new Plan(true, Reason.OK, 0, "");
        if (observedCurrentKey != null && !observedCurrentKey.isEmpty()
                && !observedCurrentKey.equals(currentKey)) {
            // Order [a,b,c,d], request current c, observed b: index 2, so trim 3.
            int trusted = sequentialOrder.indexOf(currentKey);
            if (trusted < 0) return new Plan(false, Reason.STALE_ANCHOR, 0, currentKey);
            return new Plan(true, Reason.TRIMMED, trusted + 1, currentKey);
        }
        return new Plan(true, Reason.OK, 0, currentKey);
    }

    /**
     * Returns a fresh mutable copy, or an empty list for null.
     */
    static List<String> ids(List<String> source) {
        return source == null ? new ArrayList<String>() : new ArrayList<String>(source);
    }
}
