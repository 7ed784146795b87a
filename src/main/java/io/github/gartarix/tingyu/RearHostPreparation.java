/*
 * Gates a preparation window that is allowed only while enabled, suppressed and openable, and only
 * within 4500 ms of startedAt.
 */
package io.github.gartarix.tingyu;

final class RearHostPreparation {
    static final long LIMIT_MS = 4_500L;

    static boolean allowed(long now, long startedAt, boolean enabled, boolean suppressed,
            boolean openable, boolean connected, int observedState) {
        return enabled && suppressed && openable
                && now >= startedAt
                && now - startedAt < LIMIT_MS
                && (observedState == RearHostPolicy.STATE_ON
                        || (connected && (observedState == 3
                                || observedState == 4)));
    }
}
