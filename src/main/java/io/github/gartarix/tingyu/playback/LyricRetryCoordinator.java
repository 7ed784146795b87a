package io.github.gartarix.tingyu.playback;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Failure-triggered fetch retry with a fixed delay schedule.
 *
 * <p>This class intentionally knows nothing about android.view or
 * SystemClock. It asks an injected {@link Runner} to post work and an
 * injected {@link Gate} whether the work may run, which keeps it pure JVM.
 *
 * <p>Guarantees:
 * <ul>
 *   <li><b>At most one pending action per key</b>, and at most
 *       {@code delays.length} scheduled retries per key.</li>
 *   <li><b>Pending overwrite flips staleness</b>: if a new
 *       {@link #onFailure(String, Runnable)} arrives for the same key, the
 *       previous pending action is marked stale — its {@code Runnable} will
 *       be dropped even if the {@code Runner} has already posted it.
 *       Thread-safety is by {@code synchronized} on this coordinator.</li>
 *   <li><b>Track change cancels</b>: the caller is expected to call
 *       {@link #cancel(String)} on every key rotation.</li>
 * </ul>
 */
public final class LyricRetryCoordinator {

    /** Post a {@link Runnable} after a delay. */
    public interface Runner {
        void post(Runnable action, long delayMs);
    }

    /** Decide whether the run is still allowed. */
    public interface Gate {
        boolean allow(String bridgeKey);
    }

    /** Maximum number of simultaneously tracked keys — LRU eviction. */
    private static final int MAX_TRACKED = 64;

    /**
     * Access order plus removeEldestEntry drops the least recently used key past 64. An evicted
     * Pending is not marked stale, so its posted action still runs.
     */
    private final Map<String, Pending> pending = new LinkedHashMap<String, Pending>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Pending> eldest) {
            return size() > MAX_TRACKED;
        }
    };

    /** Per-key count of scheduled retries. Removed by {@link #cancel} or once
     *  the delay schedule is exhausted. */
    private final Map<String, Integer> attempts = new LinkedHashMap<String, Integer>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Integer> eldest) {
            return size() > MAX_TRACKED;
        }
    };

    private final long[] delays;
    private final Runner runner;
    private final Gate gate;

    public LyricRetryCoordinator(long[] delaysMs, Runner runner, Gate gate) {
        // Copied so later changes to the caller's array cannot alter the schedule.
        this.delays = delaysMs.clone();
        this.runner = runner;
        this.gate = gate;
    }

    /** A fetch failed for this key. Schedule the next retry if budget remains;
     *  once the schedule is used up the count is dropped. */
    public synchronized void onFailure(final String bridgeKey, final Runnable fire) {
        if (bridgeKey == null || bridgeKey.isEmpty()) return;
        int nextIndex = attempts.getOrDefault(bridgeKey, 0);
        // With delays {3000, 9000}, the first failure waits 3000 ms and the second 9000 ms. The
        // third drops the count and schedules nothing, so a fourth starts again at 3000 ms.
        if (nextIndex >= delays.length) {
            attempts.remove(bridgeKey);
            return;
        }
        attempts.put(bridgeKey, nextIndex + 1);
        final long delay = delays[nextIndex];
        Pending old = pending.remove(bridgeKey);
        // The replaced action may already be posted. The stale flag makes its lambda return before
        // it runs.
        if (old != null) old.stale.set(true);

        final Pending current = new Pending(fire);
        pending.put(bridgeKey, current);

        runner.post(() -> {
            if (current.stale.get()) return;
            synchronized (LyricRetryCoordinator.this) {
                // Cleared before the gate, so hasPending turns false even when the gate refuses.
                // The attempt count is kept.
                if (current.stale.get()) return;
                pending.remove(bridgeKey, current);
            }
            // The gate and the retry run outside the lock, so the runner's thread does not hold
            // the coordinator while they execute.
            if (!gate.allow(bridgeKey)) {
                return;
            }
            fire.run();
        }, delay);
    }

    /** Track change — drop the pending retry and attempt count for this key. */
    public synchronized void cancel(String bridgeKey) {
        // Null is ignored. Any other key clears both maps, even if nothing was stored.
        if (bridgeKey == null) return;
        Pending old = pending.remove(bridgeKey);
        if (old != null) old.stale.set(true);
        attempts.remove(bridgeKey);
    }

    /** Whether a retry is currently scheduled for this key (tests + diagnostics). */
    public synchronized boolean hasPending(String bridgeKey) {
        return bridgeKey != null && pending.containsKey(bridgeKey);
    }

    /**
     * The number of retries scheduled for this key. {@code 0} means none is
     * tracked (never failed, cancelled, or schedule exhausted). Unlike
     * {@link #hasPending} it does not clear when the retry timer fires.
     */
    public synchronized int attemptsOf(String bridgeKey) {
        return bridgeKey != null ? attempts.getOrDefault(bridgeKey, 0) : 0;
    }

    private static final class Pending {
        final AtomicBoolean stale = new AtomicBoolean(false);
        final Runnable posted;
        Pending(Runnable fire) { this.posted = fire; }
    }
}
