/*
 * Rate-limits evidence signatures. allow rejects a signature equal to the one last accepted, then
 * counts acceptances in a window that restarts on the first call at least five seconds after it
 * opened. takeSuppressed returns and clears the count of cap rejections; duplicate rejections are
 * not counted.
 */
package io.github.gartarix.tingyu;

/** Suppresses duplicates and bounds how many signatures pass per time window. */
final class RearAodEvidenceGate {
    private static final long WINDOW_MS = 5_000L;
    private static final int MAX_PER_WINDOW = 12;

    private String last = "";
    private long start = -1L;
    private int count;
    private int suppressed;

    boolean allow(String signature, long now) {
        if (signature.equals(last)) return false;
        if (start < 0L || now - start >= WINDOW_MS) {
            start = now;
            count = 0;
        }
        if (count >= MAX_PER_WINDOW) {
            suppressed++;
            return false;
        }
        count++;
        last = signature;
        return true;
    }

    int takeSuppressed() {
        int values = suppressed;
        suppressed = 0;
        return values;
    }
}
