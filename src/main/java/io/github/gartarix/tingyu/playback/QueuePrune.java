/*
 * Given a queue's song keys, per-slot restored flags and the keys of an incoming batch, plan
 * returns whether to replace the queue and which existing indices to carry over. A null or empty
 * batch yields a shared no-op plan; any other batch always requests replacement.
 */
package io.github.gartarix.tingyu.playback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Plans which entries survive a queue rebuild: only restored entries whose
 * keys the next batch does not contain are kept; everything else is replaced.
 */
final class QueuePrune {
    /**
     * keepIndices holds ascending positions into the song key list that was passed to plan.
     */
    static final class Plan {
        final boolean replace;
        final List<Integer> keepIndices;

        private Plan(boolean replace, List<Integer> keepIndices) {
            this.replace = replace;
            this.keepIndices = keepIndices;
        }

        int preserveCount() {
            return keepIndices.size();
        }
    }

    private static final Plan UNTOUCHED = new Plan(false, Collections.emptyList());

    private QueuePrune() {
    }

    static Plan plan(List<String> songKeys, List<Boolean> restored, Set<String> batchKeys) {
        if (batchKeys == null || batchKeys.isEmpty()) {
            return UNTOUCHED;
        }
        List<String> keys = songKeys == null ? Collections.emptyList() : songKeys;
        List<Integer> keep = new ArrayList<>();
        for (int i = 0; i < keys.size(); i++) {
            // A null or short restored list counts as not restored, so only slots marked with an
            // explicit TRUE can be kept.
            boolean restoredSlot = restored != null && i < restored.size()
                    && Boolean.TRUE.equals(restored.get(i));
            if (restoredSlot && !batchKeys.contains(keys.get(i))) {
                keep.add(i);
            }
        }
        return new Plan(true, keep);
    }
}
