/*
 * A fixed-size ring that keeps the most recent frames' total, deadline, layout/measure and draw
 * durations in nanoseconds. add writes one slot at the cursor and keeps lifetime counts of
 * accepted frames and lost callback reports. snapshot summarizes only the retained slots: means,
 * budget overruns and nearest-rank percentiles of total time, in milliseconds. Both methods are
 * synchronized, because frames can be added on one thread while another takes a snapshot.
 */
package io.github.gartarix.tingyu.chrome;

import java.util.Arrays;

import org.json.JSONObject;

// 最近 CAPACITY 帧的环形缓冲。
final class FrameWindowStats {
    private static final int CAPACITY = 4096;
    private final long[] total = new long[CAPACITY];
    private final long[] budget = new long[CAPACITY];
    private final long[] layout = new long[CAPACITY];
    private final long[] draw = new long[CAPACITY];
    private int cursor;
    private int size;
    private long observed;
    private long lost;

    synchronized void add(long totalNs, long budgetNs, int missedOrder, long layoutNs, long drawNs) {
        // Lost reports are counted even when the frame itself is rejected below.
        lost += Math.max(0, missedOrder);
        // A negative total or a non-positive budget is neither stored nor counted in observed.
        if (totalNs < 0 || budgetNs <= 0) return;
        total[cursor] = totalNs;
        budget[cursor] = budgetNs;
        layout[cursor] = Math.max(0, layoutNs);
        draw[cursor] = Math.max(0, drawNs);
        // With CAPACITY 4096, writing slot 4095 moves the cursor to 0, so the next frame
        // overwrites the oldest one.
        cursor = (cursor + 1) % CAPACITY;
        // size stops at CAPACITY while observed keeps growing; the two differ once the ring has
        // wrapped.
        size = Math.min(CAPACITY, size + 1);
        observed += 1;
    }

    synchronized JSONObject snapshot() {
        JSONObject snapshot = new JSONObject();
        try {
            // Before the ring wraps, the first size slots are exactly the filled ones; after it
            // wraps size is CAPACITY, so every slot is copied.
            long[] sorted = Arrays.copyOf(total, size);
            Arrays.sort(sorted);
            double budgetSum = 0;
            double layoutSum = 0;
            double drawSum = 0;
            long budgetMin = Long.MAX_VALUE;
            long budgetMax = 0;
            int overruns = 0;
            int twoBudgets = 0;
            for (int i = 0; i < size; i += 1) {
                // Despite its name, budgetSum adds up total durations; it feeds meanMs.
                budgetSum += total[i];
                layoutSum += layout[i];
                drawSum += draw[i];
                if (total[i] > budget[i]) overruns += 1;
                if (total[i] > 2L * budget[i]) twoBudgets += 1;
                budgetMin = Math.min(budgetMin, budget[i]);
                budgetMax = Math.max(budgetMax, budget[i]);
            }
            snapshot
                .put("observedFrames", observed)
                .put("retainedFrames", size)
                .put("capacity", CAPACITY)
                .put("callbackReportsLost", lost)
                .put("completeWindow", observed <= CAPACITY && lost == 0)
                .put("budgetOverruns", overruns)
                .put("overTwoBudgets", twoBudgets)
                .put("budgetOverrunRatio", size == 0 ? 0.0 : (double) overruns / size)
                .put("meanMs", size == 0 ? 0.0 : budgetSum / size / 1_000_000.0)
                .put("layoutMeasureMeanMs", size == 0 ? 0.0 : layoutSum / size / 1_000_000.0)
                .put("drawMeanMs", size == 0 ? 0.0 : drawSum / size / 1_000_000.0)
                .put("p50Ms", percentile(sorted, 0.50))
                .put("p90Ms", percentile(sorted, 0.90))
                .put("p95Ms", percentile(sorted, 0.95))
                .put("p99Ms", percentile(sorted, 0.99))
                .put("maxMs", size == 0 ? 0.0 : sorted[size - 1] / 1_000_000.0)
                .put("budgetMinMs", size == 0 ? 0.0 : budgetMin / 1_000_000.0)
                .put("budgetMaxMs", budgetMax / 1_000_000.0)
                .put("scope", "recent completed app frames; nearest-rank percentiles; not display presentation");
        } catch (Exception ignored) {
        }
        return snapshot;
    }

    // 最近秩百分位。
    private static double percentile(long[] sorted, double fraction) {
        if (sorted.length == 0) return 0;
        // Example with 10 sorted values: fraction 0.5 gives ceil(5.0)-1 = 4, the 5th smallest;
        // 0.95 gives ceil(9.5)-1 = 9, the largest.
        int index = (int) Math.ceil(sorted.length * fraction) - 1;
        return sorted[index] / 1_000_000.0;
    }
}
