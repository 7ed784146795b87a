/*
 * Turns a 2048-sample ring buffer into 1024 display levels from 0 to 255 by applying a Hann
 * window, an in-place iterative radix-2 FFT and a decibel mapping. The scratch arrays are reused
 * on every call, so concurrent calls on one instance would overwrite each other.
 */
package io.github.gartarix.tingyu.playback;

public final class PcmSpectrum {
    public static final int SIZE = 2048;
    private final double[] real = new double[SIZE];
    private final double[] imaginary = new double[SIZE];
    private final double[] window = new double[SIZE];

    public PcmSpectrum() {
        for (int i = 0; i < SIZE; i++) {
            window[i] = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / (SIZE - 1));
        }
    }

    /**
     * samples needs at least SIZE values and is read as a ring from readIndex, so the sample at
     * readIndex takes the first window weight.
     */
    public int[] bins(float[] samples, int readIndex, int sampleRate) {
        for (int i = 0; i < SIZE; i++) {
            real[i] = samples[(readIndex + i) % SIZE] * window[i];
            imaginary[i] = 0;
        }
        // Bit-reversal permutation; only real parts are swapped because every imaginary part is
        // still zero.
        for (int i = 1, j = 0; i < SIZE; i++) {
            for (int bit = SIZE >> 1; (j ^= bit) < bit; bit >>= 1) { }
            if (i < j) {
                double value = real[i];
                real[i] = real[j];
                real[j] = value;
            }
        }
        for (int length = 2; length <= SIZE; length <<= 1) {
            double angle = -2 * Math.PI / length;
            double rootReal = Math.cos(angle), rootImaginary = Math.sin(angle);
            for (int i = 0; i < SIZE; i += length) {
                double currentReal = 1, currentImaginary = 0;
                for (int j = 0; j < length / 2; j++) {
                    int even = i + j, odd = even + length / 2;
                    double valueReal = real[odd] * currentReal - imaginary[odd] * currentImaginary;
                    double valueImaginary = real[odd] * currentImaginary + imaginary[odd] * currentReal;
                    real[odd] = real[even] - valueReal;
                    imaginary[odd] = imaginary[even] - valueImaginary;
                    real[even] += valueReal;
                    imaginary[even] += valueImaginary;
                    double nextReal = currentReal * rootReal - currentImaginary * rootImaginary;
                    currentImaginary = currentReal * rootImaginary + currentImaginary * rootReal;
                    currentReal = nextReal;
                }
            }
        }
        int visible = SIZE / 2;
        int[] levels = new int[visible];
        for (int i = 0; i < visible; i++) {
            // Index i stands for i × 21.5 Hz, so at 44.1 kHz index 100 (2150 Hz) reads bin
            // round(99.8) = 100. Bins beyond 1023 are held at 1023.
            int bin = Math.min(visible - 1, Math.round(i * 21.5f * SIZE / Math.max(1, sampleRate)));
            double magnitude = Math.hypot(real[bin], imaginary[bin]) / visible;
            double decibels = 20 * Math.log10(Math.max(0.00000001, magnitude));
            // Maps -100 to -30 dB linearly onto 0 to 255, e.g. -65 dB gives 127.
            levels[i] = (int) Math.max(0, Math.min(255, (decibels + 100) * 255 / 70));
        }
        return levels;
    }
}
