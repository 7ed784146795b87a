/*
 * Runs each frame of normalized samples through an optional chain: high-pass and low-pass biquads,
 * tanh drive, bit crush, and a shared delay line that feeds a four-tap echo and a modulated wow
 * read. Added noise, stereo width and a peak compressor called punch follow. configure must run
 * before apply, because it sizes the per-channel filter state and the delay line and derives the
 * coefficients. apply then advances the delay cursor, frame counter and compressor envelope, which
 * carry across calls until reset or a channel-count change. While inactive, apply leaves the frame
 * untouched.
 */
package io.github.gartarix.tingyu.playback;

import org.json.JSONObject;

// Real-time effects applied to one frame of normalized samples, one value per channel.
final class PcmEffects {
    private boolean active;
    private int rate;
    private int channels;
    private double[][] hp;
    private double[][] lp;
    private double[][] delay;
    private int cursor;
    private long frame;
    private double envelope;
    /**
     * Xorshift state; it must stay nonzero, since a zero state would produce zero forever.
     */
    private int random = 0x13579bdf;

    private double high = 20;
    private double low = 20000;
    private double wow;
    private double width = 1;
    private double drive;
    private double crush;
    private double noise;
    private double space;
    private double punch;
    private double driveScale = 1;
    private final double[] hpc = new double[5];
    private final double[] lpc = new double[5];

    /**
     * optDouble without a fallback yields NaN for an absent key, and every NaN comparison is
     * false, so missing keys count as neutral.
     */
    static boolean needed(JSONObject e) {
        if (e == null) return false;
        return e.optDouble("highpass", 20) > 20
                || e.optDouble("lowpass", 20000) < 20000
                || e.optDouble("width", 1) != 1
                || e.optDouble("drive") > 0
                || e.optDouble("crush") > 0
                || e.optDouble("wow") > 0
                || e.optDouble("noise") > 0
                || e.optDouble("space") > 0
                || e.optDouble("punch") > 0;
    }

    /**
     * A null object, a missing key or a non-finite value gives the fallback; anything else is
     * clamped, e.g. lowpass 100 becomes 500.
     */
    private static double value(JSONObject e, String key, double fallback, double min, double max) {
        double value = e == null ? fallback : e.optDouble(key, fallback);
        return Double.isFinite(value) ? Math.max(min, Math.min(max, value)) : fallback;
    }

    void configure(JSONObject source, boolean master, int sampleRate, int channelCount) {
        // A non-master call reads every setting as its default, leaving the chain neutral and
        // inactive.
        JSONObject e = master ? source : null;
        active = master && needed(source);
        rate = sampleRate;
        // Filter history is reallocated only when the channel count changes, so it survives
        // reconfiguration at the same width.
        if (channels != channelCount) {
            channels = channelCount;
            hp = new double[channels][2];
            lp = new double[channels][2];
            delay = null;
            cursor = 0;
        }
        high = value(e, "highpass", 20, 20, 2000);
        low = value(e, "lowpass", 20000, 500, 20000);
        drive = value(e, "drive", 0, 0, 1);
        crush = value(e, "crush", 0, 0, 1);
        wow = value(e, "wow", 0, 0, 1);
        noise = value(e, "noise", 0, 0, 1);
        width = value(e, "width", 1, 0, 2);
        space = value(e, "space", 0, 0, 1);
        punch = value(e, "punch", 0, 0, 1);
        coefficients(hpc, high, true);
        coefficients(lpc, low, false);
        // Half a second of history per channel, e.g. 24000 samples at 48 kHz, covers every echo
        // tap and the wow read.
        if ((space > 0 || wow > 0) && (delay == null || delay[0].length != sampleRate / 2)) {
            delay = new double[channels][Math.max(1, sampleRate / 2)];
            cursor = 0;
        }
        if (space <= 0 && wow <= 0) {
            delay = null;
        }
        // Measures the RMS of the normalized tanh curve over one cycle of a 0.5-amplitude sine,
        // then picks driveScale so the output returns to that sine's RMS of 0.5/√2, about 0.354.
        // At drive 0.5 the amount is 3.
        if (drive > 0) {
            double amount = 1 + drive * 4;
            double normalization = Math.tanh(amount);
            double rms = 0;
            for (int i = 0; i < 1024; i++) {
                double sample = Math.sin(i * Math.PI * 2 / 1024) * 0.5;
                double shaped = Math.tanh(amount * sample) / normalization;
                rms += shaped * shaped;
            }
            rms = Math.sqrt(rms / 1024);
            driveScale = 0.5 / Math.sqrt(2) / rms / normalization;
        }
    }

    void reset() {
        // Zeroing channels forces the next configure to reallocate the filter state that apply
        // needs.
        hp = lp = null;
        delay = null;
        channels = 0;
        frame = 0;
        cursor = 0;
        envelope = 0;
    }

    /**
     * Normalized biquad coefficients b0, b1, b2, a1, a2 at Q of about 0.7, with the cutoff capped
     * at 0.475 of the rate.
     */
    private void coefficients(double[] c, double cutoff, boolean highPass) {
        double omega = 2 * Math.PI * Math.min(cutoff, rate * 0.475) / rate;
        double alpha = Math.sin(omega) / 1.4;
        double cosine = Math.cos(omega);
        double a0 = 1 + alpha;
        c[0] = (highPass ? 1 + cosine : 1 - cosine) / 2 / a0;
        c[1] = (highPass ? -(1 + cosine) : 1 - cosine) / a0;
        c[2] = c[0];
        c[3] = -2 * cosine / a0;
        c[4] = (1 - alpha) / a0;
    }

    private static double filter(double x, double[] c, double[] s) {
        double y = c[0] * x + s[0];
        s[0] = c[1] * x - c[3] * y + s[1];
        s[1] = c[2] * x - c[4] * y;
        return y;
    }

    /**
     * Dividing the signed state by Integer.MAX_VALUE gives roughly -1 to 1.
     */
    private double random() {
        int x = random;
        x ^= x << 13;
        x ^= x >>> 17;
        x ^= x << 5;
        random = x;
        return x / (double) Integer.MAX_VALUE;
    }

    /**
     * Linear interpolation behind the cursor, wrapping the ring. At 48 kHz with cursor 10 and a
     * 1425.6-sample tap, position becomes 22584.4 in a 24000 line, which weights index 22584 by
     * 0.6 and index 22585 by 0.4.
     */
    private double delayed(int channel, double delaySamples) {
        double[] line = delay[channel];
        double position = cursor - delaySamples;
        while (position < 0) position += line.length;
        int i0 = (int) position % line.length;
        int i1 = (i0 + 1) % line.length;
        double fraction = position - Math.floor(position);
        return line[i0] * (1 - fraction) + line[i1] * fraction;
    }

    void apply(double[] values) {
        if (!active) return;
        double monitorPeak = 0;
        for (int c = 0; c < channels; c++) {
            double x = values[c];
            if (high > 20) x = filter(x, hpc, hp[c]);
            if (low < 20000) x = filter(x, lpc, lp[c]);
            if (drive > 0) x = driveScale * Math.tanh((1 + drive * 4) * x);
            if (crush > 0) {
                // Steps per unit: crush 0.25 gives 2^9 = 512, crush 1 gives 8, and there are never
                // fewer than 2.
                double bits = Math.max(2, Math.pow(2, 15 - Math.sqrt(crush) * 12));
                x = Math.round(x * bits) / bits;
            }
            if (delay != null) {
                double echo = 0;
                if (space > 0) {
                    echo = (delayed(c, rate * 0.0297)
                            + delayed(c, rate * 0.0371)
                            + delayed(c, rate * 0.0411)
                            + delayed(c, rate * 0.0437)) * 0.25;
                }
                // The slot is written before the wow read, which sweeps 12 ms by ±4.5 ms at 0.7 Hz
                // and ±0.6 ms at 6.8 Hz, both scaled by wow.
                delay[c][cursor] = x + space * echo * 0.65;
                if (wow > 0) {
                    double seconds = 0.012 + wow * (
                            Math.sin(2 * Math.PI * frame * 0.7 / rate) * 0.0045
                            + Math.sin(2 * Math.PI * frame * 6.8 / rate) * 0.0006);
                    x = delayed(c, rate * seconds);
                }
                x = x * (1 - space * 0.2) + echo * space * 0.75;
            }
            if (noise > 0) x += random() * 0.012 * noise;
            values[c] = x;
            monitorPeak = Math.max(monitorPeak, Math.abs(x));
        }
        // Width 0 collapses to mono; width 2 doubles the side signal.
        if (channels == 2 && width != 1) {
            double mid = (values[0] + values[1]) * 0.5;
            double side = (values[0] - values[1]) * 0.5 * width;
            values[0] = mid + side;
            values[1] = mid - side;
        }
        if (punch > 0) {
            // Attack time constant of 8 ms when the peak rises, 180 ms release otherwise.
            double coefficient = Math.exp(-1 / (rate * (monitorPeak > envelope ? 0.008 : 0.18)));
            envelope = envelope * coefficient + monitorPeak * (1 - coefficient);
            double db = 20 * Math.log10(Math.max(0.000000001, envelope));
            // As punch goes to 1, the threshold falls from -6 to -32 dB, the ratio rises to 8:1
            // and up to 3 dB of makeup gain is added. With punch 1 and the envelope at -12 dB,
            // reduction is -32 + 20/8 + 12 = -17.5 dB, so gain is about 0.19.
            double knee = -6 - 26 * punch;
            double reduction = db <= knee ? 0 : knee + (db - knee) / (1 + punch * 7) - db;
            double gain = Math.pow(10, (punch * 3 + reduction) / 20);
            for (int c = 0; c < channels; c++) values[c] *= gain;
        }
        if (delay != null) cursor = (cursor + 1) % delay[0].length;
        frame++;
    }
}
