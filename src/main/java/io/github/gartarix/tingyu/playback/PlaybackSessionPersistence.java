/*
 * Saves the current song key, position, pause state and playlist mode to a snapshot store. It
 * writes on a single background thread and only when something meaningful changed. observe filters
 * and rate-limits the samples the player reports and keeps only the newest one in latest. At most
 * one flush waits on the executor at a time. A stop writes a final stopped checkpoint directly and
 * discards any pending sample. Each outcome is reported to PlaybackDiagnostics through note.
 */
package io.github.gartarix.tingyu.playback;

import android.content.Context;
import android.os.SystemClock;

import com.getcapacitor.JSObject;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

public final class PlaybackSessionPersistence {

    private static final long CHECKPOINT_INTERVAL_MS = 4000L;

    PlaybackSnapshotStore store;

    /**
     * One thread runs all store work in submission order. The task that creates the store is
     * queued first, so every later checkpoint task sees it assigned.
     */
    final ExecutorService ioExecutor = Executors.newSingleThreadExecutor(
            r -> new Thread(r, "playback-snapshot"));

    private static PlaybackSessionPersistence instance;

    public static synchronized PlaybackSessionPersistence get(Context context) {
        if (instance == null) {
            instance = new PlaybackSessionPersistence(context.getApplicationContext());
        }
        return instance;
    }

    private PlaybackSessionPersistence(Context context) {
        // The snapshot store is built on the I/O thread, not on the caller of get.
        ioExecutor.execute(() -> store = new PlaybackSnapshotStore(
                new File(context.getFilesDir(), "playback-session")));
    }

    /**
     * These fields describe the last sample that passed observe's filter and are guarded by this
     * instance's lock. Because lastAt starts at 0, the first call with a valid key normally passes
     * as interval-due.
     */
    private String lastKey = "";
    private long lastAt;
    private boolean lastPaused = true;

    /**
     * Only the newest pending sample is kept, so bursts of updates collapse into one write.
     * writeScheduled is true while a flush is queued or running.
     */
    private final AtomicReference<Sample> latest = new AtomicReference<>();
    private boolean writeScheduled;

    public synchronized void observe(String key, long position, boolean paused, String event) {
        if (key == null || key.isEmpty()
                || "spectrum".equals(event) || "diagnostics".equals(event)) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        boolean songChanged = !key.equals(lastKey);
        boolean pauseChanged = paused != lastPaused;
        boolean jump = "seeked".equals(event) || "stop".equals(event) || "mode".equals(event);
        boolean intervalDue = now - lastAt >= CHECKPOINT_INTERVAL_MS;
        // A sample passes only if the song changed, the pause state flipped, a seeked/stop/mode
        // event arrived, or the song is playing and 4000 ms have passed. For example, playing with
        // the last write at 10000 ms, a call at 13999 is dropped and one at 14000 is written.
        if (!songChanged && !pauseChanged && !jump && !(intervalDue && !paused)) {
            return;
        }
        lastAt = now;
        lastKey = key;
        lastPaused = paused;
        // The mode is read on the caller's thread when the sample passes, not when it is written.
        // SEQUENCE and any other mode not listed are saved as "off".
        NativePlaylist.Mode mode = NativePlaylist.get().mode();
        String modeStr = mode == NativePlaylist.Mode.SHUFFLE ? "shuffle"
                : mode == NativePlaylist.Mode.REPEAT_ONE ? "one"
                : mode == NativePlaylist.Mode.LOOP_ALL ? "all" : "off";

        if ("stop".equals(event)) {
            // Clearing latest means an already-queued flush finds nothing and cannot write an
            // older cursor after the stopped checkpoint. The stop is always saved as paused and
            // stopped.
            latest.set(null);
            ioExecutor.execute(() -> {
                try {
                    store.checkpoint(key, position, true, modeStr, true);
                    note("stopped", key);
                } catch (Exception e) {
                    note("save-failed", key);
                }
            });
            return;
        }

        latest.set(new Sample(key, position, paused, modeStr, false));
        // A flush is already queued, and it will pick up the sample just stored.
        if (writeScheduled) {
            return;
        }
        writeScheduled = true;
        ioExecutor.execute(this::flush);
    }

    private void flush() {
        // getAndSet takes the sample and empties the slot in one step. A sample that observe
        // stores during the write stays pending for the next pass.
        Sample sample = latest.getAndSet(null);
        if (sample != null) {
            try {
                boolean wrote = store.checkpoint(sample.key, sample.position,
                        sample.paused, sample.mode, sample.stopped);
                note(wrote ? "cursor-saved" : "cursor-skipped-no-queue", sample.key);
            } catch (Exception e) {
                // A failed cursor write is reported with an empty song key.
                note("save-failed", "");
            }
        }
        synchronized (this) {
            // The flag is reset under the same lock observe uses, then the slot is checked again.
            // A sample that arrived while writing is therefore flushed rather than left stranded.
            writeScheduled = false;

            if (latest.get() != null) {
                writeScheduled = true;
                ioExecutor.execute(this::flush);
            }
        }
    }

    static void note(String result, String songKey) {
        // The song key is passed through anonKey before it goes into diagnostics.
        PlaybackDiagnostics.note("session-persistence", new JSObject()
                .put("result", result)
                .put("song", PlaybackDiagnostics.anonKey(songKey)));
    }

    private static final class Sample {

        String key;
        long position;
        boolean paused;
        String mode;

        boolean stopped;

        Sample(String key, long position, boolean paused, String mode, boolean stopped) {
            this.key = key;
            this.position = position;
            this.paused = paused;
            this.mode = mode;
            this.stopped = stopped;
        }
    }
}
