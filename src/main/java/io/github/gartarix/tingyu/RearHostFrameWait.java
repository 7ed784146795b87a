/*
 * Holds one 4500 ms deadline for a first visible frame; start sets it only once until stop, so
 * repeated starts return the time that remains rather than extending it.
 */
package io.github.gartarix.tingyu;

final class RearHostFrameWait {
    static final long LIMIT_MS = 4500L;
    private long deadline = -1;

    static boolean requiredForMode(String mode) {
        return "NORMAL".equals(mode);
    }

    long start(long nowMs) {
        if (deadline < 0) deadline = nowMs + LIMIT_MS;
        return Math.max(0, deadline - nowMs);
    }

    void stop() { deadline = -1; }

    boolean expired(long nowMs) {
        return deadline >= 0 && nowMs >= deadline;
    }
}
