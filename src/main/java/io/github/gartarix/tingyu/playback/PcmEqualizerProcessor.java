/*
 * Media3 audio processor for 16-bit PCM that applies a ten-band equalizer, a smoothed replay gain
 * and the PcmEffects chain. configure publishes an immutable Settings snapshot through a volatile
 * field. queueInput detects a new snapshot by reference and rebuilds the band coefficients and
 * effect state. It then decodes each sample, runs it through that channel's ten filters, applies
 * gain and effects, and clamps it back to 16 bits. onFlush drops the applied snapshot so the next
 * buffer reconfigures.
 */
package io.github.gartarix.tingyu.playback;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONArray;
import org.json.JSONObject;

final class PcmEqualizerProcessor extends BaseAudioProcessor {
    private static final double[] HZ = {31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};
    static final class Settings {
        final boolean enabled;
        final double[] gains;
        final double replay;
        JSONObject effects;
        Settings(boolean enabled, double[] gains, double replay) {
            this.enabled = enabled;
            this.gains = gains.clone();
            this.replay = replay;
        }
    }

    /**
     * Compared by reference, so every configure call causes one rebuild even when the values are
     * unchanged.
     */
    private volatile Settings requested = new Settings(false, new double[10], 1);
    private Settings applied;
    private Filter[][] filters = new Filter[0][];
    private double gain = 1;
    private final PcmEffects effects = new PcmEffects();
    private double[] frame = new double[0];

    void configure(JSONObject eq, double replayGain) {
        // Missing bands count as 0 dB and each band is clamped to ±12 dB. A non-finite replay gain
        // falls to the lower bound, 0.
        JSONArray gains = eq == null ? null : eq.optJSONArray("gains");
        double[] values = new double[10];
        for (int i = 0; i < values.length; i++) {
            double value = gains == null ? 0 : gains.optDouble(i, 0);
            values[i] = clamp(value, -12, 12);
        }
        Settings settings = new Settings(
                eq != null && eq.optBoolean("enabled"),
                values, clamp(replayGain, 0, 16));
        // Set before the volatile write so the audio thread sees it together with the rest of the
        // snapshot.
        settings.effects = eq == null ? null : eq.optJSONObject("effects");
        requested = settings;
    }

    boolean needed() {
        Settings next = requested;
        if (next.replay != 1 || next.enabled && PcmEffects.needed(next.effects)) return true;
        for (double gain : next.gains) if (next.enabled && gain != 0) return true;
        return false;
    }

    private static double clamp(double value, double lower, double upper) {
        return Double.isFinite(value) ? Math.max(lower, Math.min(upper, value)) : lower;
    }

    @Override
    protected AudioProcessor.AudioFormat onConfigure(AudioProcessor.AudioFormat format) {
        // NOT_SET leaves the processor inactive for any encoding other than 16-bit PCM, which
        // queueInput relies on when reading shorts.
        if (format.encoding != C.ENCODING_PCM_16BIT) return AudioProcessor.AudioFormat.NOT_SET;
        return format;
    }

    @Override
    protected void onFlush() {
        applied = null;
        filters = new Filter[0][];
        // After a flush the gain jumps straight to its target instead of ramping.
        gain = requested.replay;
        effects.reset();
    }

    @Override
    public void queueInput(ByteBuffer input) {
        if (!input.hasRemaining()) return;
        Settings settings = requested;
        int channels = inputAudioFormat.channelCount;
        if (settings != applied) {
            // Otherwise coefficients are refreshed in place and filter history carries over.
            if (filters.length != channels) {
                filters = new Filter[channels][10];
                for (int c = 0; c < channels; c++) for (int b = 0; b < 10; b++) filters[c][b] = new Filter();
            }
            for (Filter[] channel : filters) for (int b = 0; b < 10; b++) {
                channel[b].coefficients(inputAudioFormat.sampleRate, HZ[b], settings.enabled ? settings.gains[b] : 0, b);
            }
            applied = settings;
            frame = new double[channels];
            // Effects run only when the snapshot is enabled.
            effects.configure(settings.effects, settings.enabled, inputAudioFormat.sampleRate, channels);
        }
        ByteBuffer output = replaceOutputBuffer(input.remaining()).order(ByteOrder.LITTLE_ENDIAN);
        input.order(ByteOrder.LITTLE_ENDIAN);
        // Only whole frames are processed; a trailing partial frame is copied through unchanged.
        while (input.remaining() >= channels * 2) {
            // One-pole smoothing with a 15 ms time constant, stepped once per frame; at 48 kHz
            // alpha is about 0.0014.
            double alpha = Math.min(1, 1 / (inputAudioFormat.sampleRate * 0.015));
            gain += (settings.replay - gain) * alpha;
            for (int c = 0; c < channels; c++) {
                double x = input.getShort() / 32768d;
                for (int b = 0; b < 10; b++) x = filters[c][b].apply(x);
                frame[c] = x * gain;
            }
            effects.apply(frame);
            for (int c = 0; c < channels; c++) {
                // Keeps the scaled value within a short, e.g. 1.2 becomes 32767 and -1.5 becomes
                // -32768.
                double y = clamp(frame[c], -1, 32767d / 32768d) * 32768;
                output.putShort((short) Math.round(y));
            }
        }
        while (input.hasRemaining()) output.put(input.get());
        ((Buffer) output).flip();
    }

    private static final class Filter {
        double b0 = 1, b1, b2, a1, a2, z1, z2;
        double apply(double input) {
            double output = b0 * input + z1;
            z1 = b1 * input - a1 * output + z2;
            z2 = b2 * input - a2 * output;
            return output;
        }
        /**
         * Band 0 is a low shelf, band 9 a high shelf and the rest are peaking, all at Q 1.4 with
         * amp = 10^(gainDb/40); +6 dB gives amp ≈ 1.41. A 0 dB band becomes a pass-through and
         * clears its history.
         */
        void coefficients(double sampleRate, double frequency, double gainDb, int band) {
            if (gainDb == 0) { b0 = 1; b1 = b2 = a1 = a2 = z1 = z2 = 0; return; }
            double amp = Math.pow(10, gainDb / 40);
            double omega = 2 * Math.PI * Math.min(frequency, sampleRate * 0.475) / sampleRate;
            double alpha = Math.sin(omega) / (2 * 1.4);
            double cosine = Math.cos(omega), a0;
            if (band == 0) {
                double apb = amp + 1, amm = amp - 1, root = 2 * Math.sqrt(amp) * alpha;
                b0 = amp * (apb - amm * cosine + root);
                b1 = 2 * amp * (amm - apb * cosine);
                b2 = amp * (apb - amm * cosine - root);
                a0 = apb + amm * cosine + root;
                a1 = -2 * (amm + apb * cosine);
                a2 = apb + amm * cosine - root;
            } else if (band == 9) {
                double apb = amp + 1, amm = amp - 1, root = 2 * Math.sqrt(amp) * alpha;
                b0 = amp * (apb + amm * cosine + root);
                b1 = -2 * amp * (amm + apb * cosine);
                b2 = amp * (apb + amm * cosine - root);
                a0 = apb - amm * cosine + root;
                a1 = 2 * (amm - apb * cosine);
                a2 = apb - amm * cosine - root;
            } else {
                b0 = 1 + alpha * amp;
                b1 = -2 * cosine;
                b2 = 1 - alpha * amp;
                a0 = 1 + alpha / amp;
                a1 = -2 * cosine;
                a2 = 1 - alpha / amp;
            }
            b0 /= a0;
            b1 /= a0;
            b2 /= a0;
            a1 /= a0;
            a2 /= a0;
        }
    }
}
