package io.github.gartarix.tingyu;

/** Clamps a container to the real display so no edge lies off-screen. */
final class RearLyricsViewportGeometry {
    /** Returns {left, top, width, height} in parent-container coordinates. */
    static int[] fit(int containerWidth, int containerHeight, int globalLeft,
            int globalTop, int displayWidth, int displayHeight) {
        // A 1000x500 container at (-100, 0) on an 800x600 display gives {100, 0, 800, 500}. Width
        // and height never drop below 1.
        final int left = Math.max(0, -globalLeft);
        final int top = Math.max(0, -globalTop);
        final int right = Math.min(containerWidth, displayWidth - globalLeft);
        final int bottom = Math.min(containerHeight, displayHeight - globalTop);
        return new int[] { left, top, Math.max(1, right - left), Math.max(1, bottom - top) };
    }
}
