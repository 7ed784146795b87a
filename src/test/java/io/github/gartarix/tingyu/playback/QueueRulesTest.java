/*
 * Checks three queue rules: PlaybackSnapshotStore keeping or dropping a stop across saves and
 * checkpoints, QueuePrune deciding which restored tail entries survive when a new batch arrives,
 * and ShuffleCycle giving a fixed reordering of a track list. Each test builds its own inputs;
 * only the snapshot test writes to disk.
 */
package io.github.gartarix.tingyu.playback;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** QueuePrune, ShuffleCycle and the recovery snapshot: how a queue window replaces the tail, how shuffle reorders, how a stop is kept. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class QueueRulesTest {

    @Test
    public void aPauseAfterPlayingDoesNotRestoreAnEarlierStop() throws Exception {
        // The store uses a file in the app's files dir.
        PlaybackSnapshotStore store = new PlaybackSnapshotStore(new java.io.File(
                org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "snapshot-test"));
        org.json.JSONObject queue = new org.json.JSONObject().put("v", 1).put("currentKey", "a").put("mode", "off")
                .put("queue", new org.json.JSONArray().put(new org.json.JSONObject().put("songKey", "a").put("song", new org.json.JSONObject())))
                .put("order", new org.json.JSONArray().put("a"));
        // Saves take the current revision from the store itself.
        store.save(queue, store.revision(), null);
        store.checkpoint("a", 100, true, "off", true);
        // Saved again with the same current key, the stop moves into the queue.
        store.save(queue, store.revision(), null);
        store.checkpoint("a", 200, false, "off", false);
        store.checkpoint("a", 300, true, "off", false);
        // After the later checkpoints, the snapshot still reads back with status "restored".
        assertEquals("restored", store.read().getString("status"));
    }

    @Test
    public void queuePruneKeepsOnlyRestoredEntriesTheBatchLacks() {
        // A lone restored entry with an empty batch needs no replacement.
        assertFalse(QueuePrune.plan(Arrays.asList("a"), Arrays.asList(true), Collections.emptySet()).replace);
        // Flags are true, true, false, null, and the batch holds b and x.
        QueuePrune.Plan plan = QueuePrune.plan(Arrays.asList("a", "b", "c", "d"),
                Arrays.asList(true, true, false, null), new HashSet<>(Arrays.asList("b", "x")));
        assertTrue(plan.replace);
        // Only a, restored and missing from the batch, is kept; b is in the batch, c and d aren't
        // restored.
        assertEquals(Collections.singletonList(0), plan.keepIndices);
        // An empty tail (a one-item player) is still replaced, so the batch gets appended.
        assertTrue(QueuePrune.plan(new ArrayList<>(), new ArrayList<>(), Collections.singleton("x")).replace);
    }

    private static List<NativePlaylist.Track> tracks(String... keys) {
        List<NativePlaylist.Track> out = new ArrayList<>();
        for (String key : keys) out.add(new NativePlaylist.Track(key, "qq", key, key, "", "", 0, "", ""));
        return out;
    }

    private static List<String> keys(List<NativePlaylist.Track> tracks) {
        List<String> out = new ArrayList<>();
        for (NativePlaylist.Track track : tracks) out.add(track.songKey);
        return out;
    }

    @Test
    public void shuffleCycleIsADeterministicPermutationNotStartingWithTheLastSong() {
        List<NativePlaylist.Track> items = tracks("a", "b", "c", "d", "e", "f", "g", "h");
        // Fresh lists with the same keys shuffle to the same order.
        List<String> first = keys(ShuffleCycle.next(items));
        assertEquals(first, keys(ShuffleCycle.next(tracks("a", "b", "c", "d", "e", "f", "g", "h"))));
        // Same keys, same count: a permutation with nothing lost or repeated.
        assertEquals(new HashSet<>(keys(items)), new HashSet<>(first));
        assertEquals(items.size(), first.size());
        // Each key in turn is moved to the end, and the shuffle never starts with it.
        for (String last : keys(items)) {
            List<NativePlaylist.Track> rotated = tracks("a", "b", "c", "d", "e", "f", "g", "h");
            rotated.removeIf(t -> t.songKey.equals(last));
            rotated.add(new NativePlaylist.Track(last, "qq", last, last, "", "", 0, "", ""));
            assertNotEquals(last, ShuffleCycle.next(rotated).get(0).songKey);
        }
    }
}
