/*
 * Decides when and how two tracks overlap. A planner transition wins when it names exactly this
 * pair and fits both durations; otherwise a fallback overlaps the end of the current track, and
 * null means a hard cut. The sine and cosine curves give the equal-power fade levels that
 * NativeMixController applies on each tick.
 */
package io.github.gartarix.tingyu.playback;

import org.json.JSONObject;

final class NativeMixPlan {
    /**
     * start is the position on the current track where the overlap begins, entry is the start
     * offset in the next track, length is the overlap in ms, and stretch is the outgoing deck's
     * speed.
     */
    final long start;
    final long entry;
    final long length;
    final float stretch;
    final String source;

    NativeMixPlan(long start, long entry, long length, float stretch, String source) {
        this.start = start;
        this.entry = entry;
        this.length = length;
        this.stretch = stretch;
        this.source = source;
    }

    static NativeMixPlan resolve(String current, String next, long currentDuration, long nextDuration, double seconds, JSONObject transition) {
        if (currentDuration <= 0 || nextDuration <= 0) return null;
        if (transition != null && current.equals(transition.optString("fromKey")) && next.equals(transition.optString("toKey"))) {
            // A matching pair marked fade=false gets no plan at all, which means a hard cut.
            if (!transition.optBoolean("fade", true)) return null;
            long outStart = transition.optLong("outStartMs", -1);
            long inStart = transition.optLong("inStartMs", 0);
            long overlap = transition.optLong("overlapMs", 0);
            // outStart may run up to 1 s past the current duration; values that fail any check
            // fall through to the fallback.
            if (outStart >= 0 && inStart >= 0 && overlap >= 40 && outStart + overlap <= currentDuration + 1_000 && inStart + overlap <= nextDuration) {
                double stretch = Math.max(0.85, Math.min(1.15, transition.optDouble("stretch", 1)));
                return new NativeMixPlan(outStart, inStart, overlap, (float) stretch, "planner");
            }
        }
        // For example, seconds 5, current 200000 and next 6000 give a window of 5000 and a
        // fallback of min(5000, 100000, 3000) = 3000, so the overlap starts at 197000.
        long window = (long) (Math.max(0.8, Math.min(30, seconds)) * 1_000);
        long fallback = Math.min(window, Math.min(currentDuration / 2, nextDuration / 2));
        if (fallback < 800) return null;
        return new NativeMixPlan(currentDuration - fallback, 0, fallback, 1, "native-fallback");
    }

    /**
     * The squares of the sine and cosine sum to 1, so combined power stays constant; at progress
     * 0.5 both are about 0.707.
     */
    static float incoming(double progress) {
        return (float) Math.sin(Math.max(0, Math.min(1, progress)) * Math.PI / 2);
    }

    static float outgoing(double progress) {
        return (float) Math.cos(Math.max(0, Math.min(1, progress)) * Math.PI / 2);
    }
}
