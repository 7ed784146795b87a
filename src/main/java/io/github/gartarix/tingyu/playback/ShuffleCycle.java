package io.github.gartarix.tingyu.playback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class ShuffleCycle {

    /**
     * Build the next shuffle cycle deterministically, seeded from the queue's
     * song keys, without repeating the previous cycle's last song immediately
     * across the cycle boundary.
     */
    static List<NativePlaylist.Track> next(List<NativePlaylist.Track> items) {
        // This is the 32-bit FNV-1a basis and prime. The extra multiply per track means the same
        // characters split differently across keys give a different seed.
        int state = 0x811c9dc5;
        for (NativePlaylist.Track track : items) {
            for (int i = 0; i < track.songKey.length(); i++) {
                state = (state ^ track.songKey.charAt(i)) * 0x01000193;
            }
            state *= 0x01000193;
        }
        List<NativePlaylist.Track> shuffled = new ArrayList<>(items);
        for (int i = shuffled.size() - 1; i > 0; i--) {
            // This is a 32-bit linear congruential step, and overflow wraps as intended.
            state = state * 1664525 + 1013904223;
            // Reading the state as unsigned keeps j within 0..i.
            int j = (int) (Integer.toUnsignedLong(state) % (i + 1));
            Collections.swap(shuffled, i, j);
        }
        // An empty or single-item list is returned as is. Only the first slot is checked against
        // the input's last key.
        if (shuffled.size() > 1
                && shuffled.get(0).songKey.equals(items.get(items.size() - 1).songKey)) {
            Collections.swap(shuffled, 0, 1);
        }
        return shuffled;
    }
}
