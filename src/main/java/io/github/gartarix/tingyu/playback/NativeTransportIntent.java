/*
 * Turns a toggle into pause when actively playing, else play; other actions pass through
 * unchanged.
 */
package io.github.gartarix.tingyu.playback;

final class NativeTransportIntent {
    static String resolve(String action, boolean paused, boolean playing) {
        if ("toggle".equals(action)) return !paused && playing ? "pause" : "play";
        return action;
    }
}
