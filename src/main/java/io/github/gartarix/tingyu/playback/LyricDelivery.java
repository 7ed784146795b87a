package io.github.gartarix.tingyu.playback;

import java.util.Locale;

/**
 * Where a track's lyrics stand, decided in one fixed order so every caller
 * gets the same answer.
 *
 * Order (first hit wins):
 *   1. bridge: lyrics the bridge already holds;
 *   2. unified: lyrics the fetch ledger knows are ready for the track;
 *   3. native-cache: lyrics from the native cache;
 *   4. none: the track's lyric settled as a confirmed miss;
 *   5. pending: nothing settled yet, something may still arrive.
 */
public final class LyricDelivery {
    /**
     * Shared instances for the non-ready states. READY decisions are built per call so they can
     * carry their source.
     */
    public static final Decision NONE = new Decision(State.NONE, "");
    public static final Decision PENDING = new Decision(State.PENDING, "");

    private LyricDelivery() {}

    public enum State { READY, NONE, PENDING }

    public static final class Decision {
        public final State state;
        public final String source;

        Decision(State state, String source) {
            this.state = state;
            this.source = source;
        }

        public boolean ready() {
            return state == State.READY;
        }

        @Override
        public String toString() {
            // Renders as "ready:bridge", "none" or "pending".
            return state.name().toLowerCase(Locale.US)
                    + (source.isEmpty() ? "" : ":" + source);
        }
    }

    /**
     * Any ready source outranks noLyric. With noLyric and nativeCacheReady both true, the result
     * is "ready:native-cache".
     */
    public static Decision decide(
            boolean bridgeReady,
            boolean unifiedReady,
            boolean nativeCacheReady,
            boolean noLyric
    ) {
        if (bridgeReady) return new Decision(State.READY, "bridge");
        if (unifiedReady) return new Decision(State.READY, "unified");
        if (nativeCacheReady) return new Decision(State.READY, "native-cache");
        if (noLyric) return NONE;
        return PENDING;
    }

    public static State stateOf(
            boolean bridgeReady,
            boolean unifiedReady,
            boolean nativeCacheReady,
            boolean noLyric
    ) {
        return decide(bridgeReady, unifiedReady, nativeCacheReady, noLyric).state;
    }
}
