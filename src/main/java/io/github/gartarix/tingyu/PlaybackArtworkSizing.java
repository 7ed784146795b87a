package io.github.gartarix.tingyu;

final class PlaybackArtworkSizing {
    static final int MAX_EDGE = 512;

    private PlaybackArtworkSizing() {
    }

    /** Returns the smallest power-of-two sample that brings the longest edge to at most twice MAX_EDGE. */
    static int sampleSize(int width,
                          int height) {
        int sample = 1;
        int longest = Math.max(width, height);
        while (longest / sample > MAX_EDGE * 2 && sample <= (1 << 28)) {
            sample <<= 1;
        }
        return sample;
    }

    /** Scales the size down to fit MAX_EDGE without widening small art. */
    static int[] fit(int width,
                     int height) {
        if (width <= 0 || height <= 0) return new int[]{1, 1};
        double scale = Math.min(1d, MAX_EDGE / (double) Math.max(width, height));
        return new int[]{
            Math.max(1, (int) Math.round(width * scale)),
            Math.max(1, (int) Math.round(height * scale))
        };
    }
}
