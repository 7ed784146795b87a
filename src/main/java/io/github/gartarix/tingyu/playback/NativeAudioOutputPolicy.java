/*
 * Tracks the output mode last applied and reports a change only when one is due.
 */
package io.github.gartarix.tingyu.playback;

/** Mode 1 when neither interactive nor analysis output is requested, else mode 0; mode 1 is only applied when allowed by the caller. */
final class NativeAudioOutputPolicy {
    private boolean interactive = true, analysis;
    private int applied = -1;
    void request(boolean interactive, boolean analysis) { this.interactive = interactive; this.analysis = analysis; }
    /**
     * Returns the mode to apply now, or -1. For example, request(false,false) then change(false)
     * gives -1, and a later change(true) gives 1.
     */
    int change(boolean foreground) {
        int wanted = interactive || analysis ? 0 : 1;
        if (wanted == applied || (wanted == 1 && !foreground)) return -1;
        return applied = wanted;
    }
    int applied() { return applied; }
}
