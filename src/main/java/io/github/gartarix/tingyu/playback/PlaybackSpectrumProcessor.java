/*
 * Passes 16-bit PCM through unchanged. While enabled, it downmixes each frame into a 2048-sample
 * mono ring and gives copies of that ring to one daemon worker, which computes bins and delivers
 * them to the sink. An atomic pending flag allows only one frame in flight. A generation counter,
 * raised by flush and close, makes frames captured earlier throw away their results.
 */
package io.github.gartarix.tingyu.playback;

import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/** Keeps a mono PCM ring and emits spectrum bins at most every 50 ms. */
final class PlaybackSpectrumProcessor extends BaseAudioProcessor {
    /**
     * Ring buffer; cursor is the next write slot and wraps at 2048.
     */
    private final float[] samples = new float[2048];
    private final PcmSpectrum fft = new PcmSpectrum();
    private final Consumer<int[]> sink;
    /**
     * Injectable time source, elapsedRealtime by default, compared against lastEmission in
     * milliseconds.
     */
    private final LongSupplier clock;
    /**
     * Volatile because the worker rechecks it.
     */
    volatile boolean enabled;
    private int cursor;
    private long lastEmission;
    /**
     * Volatile so the worker sees increments made by onFlush and close.
     */
    private volatile long generation;

    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Tingyu-Spectrum");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicBoolean pending = new AtomicBoolean();

    PlaybackSpectrumProcessor(Consumer<int[]> sink) {
        this(sink, SystemClock::elapsedRealtime);
    }

    PlaybackSpectrumProcessor(Consumer<int[]> sink, LongSupplier clock) {
        this.sink = sink;
        this.clock = clock;
    }

    @Override
    protected AudioProcessor.AudioFormat onConfigure(AudioProcessor.AudioFormat inputAudioFormat) {
        // Returning NOT_SET leaves the processor inactive for any other encoding.
        return inputAudioFormat.encoding == C.ENCODING_PCM_16BIT ? inputAudioFormat : AudioProcessor.AudioFormat.NOT_SET;
    }

    @Override
    public void queueInput(ByteBuffer input) {
        if (!input.hasRemaining()) return;
        if (enabled) {
            // The input buffer is consumed after this call. Never stash a live
            // reference for the worker: fill the fixed PCM ring synchronously,
            // then hand over only a copy of the samples.
            ByteBuffer view = input.duplicate().order(ByteOrder.LITTLE_ENDIAN);
            // Shorts are scaled into [-1, 1) and averaged across channels; stereo 16384 and -16384
            // average to 0. A trailing partial frame is not sampled but is still copied to the
            // output.
            int channels = Math.max(1, inputAudioFormat.channelCount);
            int frameBytes = 2 * channels;
            while (view.remaining() >= frameBytes) {
                float sum = 0f;
                for (int channel = 0; channel < channels; channel++)
                    sum += view.getShort() / 32768f;
                samples[cursor] = sum / channels;
                cursor = (cursor + 1) % samples.length;
            }
            long now = clock.getAsLong();
            // Needs 50 ms since the last emission and a free slot; compareAndSet claims the slot
            // so a second frame is never queued while one is pending.
            if (now - lastEmission >= 50L && pending.compareAndSet(false, true)) {
                lastEmission = now;
                // The clone lets the audio thread keep overwriting the ring; the write position is
                // captured alongside it.
                float[] frame = samples.clone();
                int writeCursor = cursor;
                int sampleRate = inputAudioFormat.sampleRate;
                long frameGeneration = generation;
                try {
                    worker.execute(() -> {
                        try {
                            // Checked before and after computing, so a flush or close during the
                            // computation drops the bins.
                            if (enabled && generation == frameGeneration) {
                                int[] bins = fft.bins(frame, writeCursor, sampleRate);
                                if (enabled && generation == frameGeneration) sink.accept(bins);
                            }
                        } finally {
                            // Releases the slot even when computing or the sink throws.
                            pending.set(false);
                        }
                    });
                } catch (RejectedExecutionException ignored) {
                    // After close, execute rejects new tasks, so the slot is released here
                    // instead.
                    pending.set(false);
                }
            }
        }
        ((Buffer) replaceOutputBuffer(input.remaining()).put(input)).flip();
    }

    @Override
    protected void onFlush() {
        // Earlier frames now fail the generation check, and the ring restarts from silence.
        generation++;
        cursor = 0;
        lastEmission = 0L;
        Arrays.fill(samples, 0f);
    }

    void close() {
        enabled = false;
        generation++;
        // Interrupts the worker; later input passes through untouched because enabled is false.
        worker.shutdownNow();
    }
}
