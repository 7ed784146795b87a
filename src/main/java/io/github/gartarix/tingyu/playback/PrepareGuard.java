/*
 * Chooses how much of the player timeline to rebuild for a prepare request. decide() compares song
 * keys, then media ids, treating null as empty. apply() runs that choice over a list of source
 * keys and returns a new list, leaving the input untouched.
 */
package io.github.gartarix.tingyu.playback;

import java.util.ArrayList;
import java.util.List;

/** Decides whether a live player timeline can survive a requested queue. */
public final class PrepareGuard {
    private PrepareGuard() {
        throw new AssertionError();
    }

    /** Outcome for a prepare request. */
    public enum Action {
        /** Reuse the current timeline and only refresh metadata. */
        KEEP_WINDOW,
        /** Replace only the current window. */
        REPLACE_CURRENT,
        /** Rebuild the media source for a different first track. */
        FRESH_SOURCE
    }

    /** Decides the minimal-disturbance action for a prepare request. */
    public static Action decide(String currentSongKey,
                                String currentMediaId,
                                String requestedSongKey,
                                String requestedMediaId) {
        String requestedKey = nullToEmpty(requestedSongKey);
        // Requests with no key, or a different key, always get a fresh source.
        if (requestedKey.isEmpty())
            return Action.FRESH_SOURCE;
        if (!nullToEmpty(currentSongKey).equals(requestedKey))
            return Action.FRESH_SOURCE;
        // Same key and same media id, with null equal to empty, keeps the window.
        if (nullToEmpty(currentMediaId).equals(nullToEmpty(requestedMediaId)))
            return Action.KEEP_WINDOW;
        return Action.REPLACE_CURRENT;
    }

    /** Applies the decided action to a list of source keys. */
    public static List<String> apply(List<String> sourceKeys,
                                     int currentIndex,
                                     String requestedSongKey,
                                     String requestedMediaId,
                                     String replacement) {
        String requestedKey = requestedSongKey == null ? "" : requestedSongKey;
        String currentKey = sourceKeys != null && currentIndex >= 0 && currentIndex < sourceKeys.size()
                ? sourceKeys.get(currentIndex) : "";
        // The current media id is passed as "", so a non-empty requested media id yields
        // REPLACE_CURRENT and an empty one KEEP_WINDOW. An out-of-range index leaves currentKey
        // empty, which forces FRESH_SOURCE. Keys [a,b,c] at index 1, request b with media m2 and
        // replacement b2, give [a,b2,c].
        Action action = decide(currentKey, "", requestedKey, requestedMediaId);
        List<String> after = new ArrayList<>();
        if (sourceKeys != null) after.addAll(sourceKeys);
        switch (action) {
            case KEEP_WINDOW:
                break;
            case REPLACE_CURRENT:
                // A null or empty replacement leaves the entry as it was.
                if (currentIndex >= 0 && currentIndex < after.size())
                    after.set(currentIndex,
                            replacement == null || replacement.isEmpty()
                                    ? after.get(currentIndex) : replacement);
                break;
            case FRESH_SOURCE:
                // The result holds only the requested key, or nothing when it is empty.
                after.clear();
                if (requestedKey != null && !requestedKey.isEmpty())
                    after.add(requestedKey);
                break;
        }
        return after;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
