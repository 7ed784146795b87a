package io.github.gartarix.tingyu.playback;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Persists {@link LyricTimelineOffset} (global + per-song adjust-lyric offset)
 * to SharedPreferences so user adjustments survive process death.
 *
 * <p>{@link LyricTimelineOffset} stays pure in-memory; this class is the
 * SharedPreferences seam. {@link #loadOnce} restores the stored state once per
 * process and {@link #save} writes the current state asynchronously.
 */
public final class LyricOffsetPersistence {

    private static final String PREFS = "lyric-offsets";
    private static final String KEY_GLOBAL = "globalMs";
    private static final String KEY_PER_SONG = "perSong";
    private static final String KEY_LOADED = "loadedInFlight";

    private LyricOffsetPersistence() {
    }

    /**
     * One-shot restore (JVM-static guard): applies the persisted global +
     * per-song offsets into {@link LyricTimelineOffset}. Later calls in the
     * same process do nothing.
     */
    public static void loadOnce(Context ctx) {
        // The unlocked check of the volatile flag skips the lock once loading is done. The second
        // check under the lock stops two racing first callers from both restoring.
        if (loaded) return;
        synchronized (LyricOffsetPersistence.class) {
            if (loaded) return;
            try {
                SharedPreferences sp = ctx.getApplicationContext()
                        .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                long global = sp.getLong(KEY_GLOBAL, 0L);
                Map<String, Long> perSong = new LinkedHashMap<>();
                String raw = sp.getString(KEY_PER_SONG, null);
                // A missing or empty per-song string still reaches restore, with an empty map and
                // the stored global.
                if (raw != null && !raw.isEmpty()) {
                    JSONObject root = new JSONObject(raw);
                    Iterator<String> it = root.keys();
                    while (it.hasNext()) {
                        String k = it.next();
                        // getLong throws on a non-numeric value. That skips restore entirely, so
                        // neither the global nor any per-song offset is applied.
                        perSong.put(k, root.getLong(k));
                    }
                }
                LyricTimelineOffset.restore(perSong, global);
            } catch (Throwable ignored) {
                // unreadable persisted state — keep defaults
            }
            // Set even after a failed read, so unreadable stored state is tried only once per
            // process and the in-memory defaults stay.
            loaded = true;
        }
    }

    /** Persist current {@link LyricTimelineOffset} state (global + per-song). */
    public static void save(Context ctx) {
        if (ctx == null) return;
        try {
            Map<String, Long> perSong = LyricTimelineOffset.snapshotPerSong();
            JSONObject root = new JSONObject();
            for (Map.Entry<String, Long> e : perSong.entrySet()) {
                root.put(e.getKey(), e.getValue().longValue());
            }
            // apply() commits in memory at once and writes to disk in the background, so no write
            // error reaches the catch below.
            ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putLong(KEY_GLOBAL, LyricTimelineOffset.global())
                    .putString(KEY_PER_SONG, root.toString())
                    .apply();
        } catch (Throwable ignored) {
            // best effort: a failed write is dropped
        }
    }

    /** JVM-static one-shot flag; resets naturally on process death. */
    private static volatile boolean loaded = false;
}
