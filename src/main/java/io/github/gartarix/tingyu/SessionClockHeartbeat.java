package io.github.gartarix.tingyu;

/** Decides when the session clock heartbeat is published. */
public final class SessionClockHeartbeat {
    public static final long INTERVAL_MS = 1_000L;

    private SessionClockHeartbeat() {}

    /** While visible and active, publish the first frame and then at least INTERVAL_MS apart. */
    public static boolean shouldPublish(boolean active, boolean visible, long monotonicNow,
                                        long lastPublishedMonotonic) {
        if (!active || !visible) return false;
        // A last time of zero or below means nothing published yet, so publish at once. With
        // last=5000, now=5999 gives false and 6000 gives true.
        if (lastPublishedMonotonic <= 0L) return true;
        return monotonicNow - lastPublishedMonotonic >= INTERVAL_MS;
    }
}
