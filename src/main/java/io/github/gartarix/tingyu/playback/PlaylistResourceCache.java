/*
 * Keeps a per-playlist queue of songs in SQLite and works through it in the background, fetching
 * and caching lyrics and artwork for each song. A caller opens a snapshot with begin, feeds pages
 * with append, and commits with a final append that sets finish; the commit schedules a
 * JobScheduler job whose service calls drain. drain takes the most urgent due task, fills lyrics
 * and artwork through the repositories, and writes back state, attempt and due. One manifest row
 * holds the snapshot token and catalog progress, while shared preferences hold the user policy,
 * the pause flag and job diagnostics that status reports. reprioritize, resume, configure and
 * clearDownloadable change priorities, retry state and scheduling.
 */
package io.github.gartarix.tingyu.playback;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.SystemClock;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide singleton: the database helper, both executors and the network callback are created
 * once, inside the constructor that get calls.
 */
public final class PlaylistResourceCache extends SQLiteOpenHelper {
    /**
     * The only job id used here, so schedule sees at most one pending job, and configure and
     * clearDownloadable cancel it by this id.
     */
    private static final int JOB_ID = 27069;
    private static volatile PlaylistResourceCache instance;

    /**
     * Synchronized lazy creation bound to the application context, so callers holding an Activity
     * context do not tie the singleton to it.
     */
    public static synchronized PlaylistResourceCache get(Context context) {
        if (instance == null) instance = new PlaylistResourceCache(context.getApplicationContext());
        return instance;
    }

    private final Context context;
    private final SharedPreferences preferences;
    /**
     * Set for the length of one drain call, so a second concurrent call returns at once instead of
     * processing tasks twice; status also reports it as the live running flag.
     */
    private final AtomicBoolean draining = new AtomicBoolean();
    /**
     * Mirrored to the "paused" preference so a clear survives a restart. clearDownloadable sets
     * it; begin, reprioritize, resume and configure(true) clear it. While set, networkAllowed and
     * schedule refuse and drain stops.
     */
    private volatile boolean pausedByClear;
    final ExecutorService bulk = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "resource-bulk"));
    /**
     * One worker thread runs the reprioritize transactions and the network-change rescheduling in
     * submission order, off the caller's thread.
     */
    final ExecutorService manifestExecutor = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "resource-manifest"));
    private PlaylistResourceCache(Context context) {
        // Schema version 2; onUpgrade adds the lyricState and artworkState columns for databases
        // made at version 1.
        super(context, "song-resources.db", null, 2);
        this.context = context;
        preferences = context.getSharedPreferences("resource-cache-policy", Context.MODE_PRIVATE);
        // Write-ahead logging lets status and token reads run while the job thread is writing task
        // updates.
        setWriteAheadLoggingEnabled(true);
        pausedByClear = preferences.getBoolean("paused", false);
        ConnectivityManager network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (network != null) try {
            network.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onCapabilitiesChanged(Network value, NetworkCapabilities capabilities) {
                    // Any capability change on the default network re-runs scheduleNext on the
                    // manifest thread, so a job held back by policy is placed again once the
                    // network qualifies.
                    manifestExecutor.execute(() -> { if (networkAllowed()) scheduleNext(); });
                }
            });
        } catch (Exception error) {
            // A failed registration is only recorded as a job note; the cache still works, but
            // gets no automatic rescheduling on network changes.
            jobNote("network-watch-unavailable", error.getClass().getSimpleName());
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // CHECK(id=1) allows a single manifest row. ready=0 marks a snapshot still being appended;
        // token(true) and therefore schedule and drain ignore it until ready=1.
        database.execSQL("CREATE TABLE manifest(id INTEGER PRIMARY KEY CHECK(id=1), token TEXT, ready INTEGER, expected INTEGER DEFAULT 0, descriptor TEXT, catalogOffset INTEGER DEFAULT 0, catalogComplete INTEGER DEFAULT 0)");
        // Per-song task row keyed by songKey. From the code below, state 0 is pending, 1 is
        // complete and 2 is failed, and priority 0 is the current song, 1 is lookahead and 2 is
        // everything else.
        database.execSQL("CREATE TABLE tasks(song TEXT PRIMARY KEY, payload TEXT NOT NULL, "
                + "ordinal INTEGER, priority INTEGER DEFAULT 2, state INTEGER DEFAULT 0, "
                + "attempt INTEGER DEFAULT 0, due INTEGER DEFAULT 0, "
                + "platformDone INTEGER DEFAULT 0, platformAttempt INTEGER DEFAULT 0, "
                + "platformDue INTEGER DEFAULT 0, lyricState TEXT DEFAULT 'pending', "
                + "artworkState TEXT DEFAULT 'pending')");
        // Matches the drain query, which filters on state and due and then orders by priority and
        // ordinal.
        database.execSQL("CREATE INDEX task_order ON tasks(state,due,priority,ordinal)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Only the version 1 to 2 step exists; existing rows pick up the 'pending' default for
        // both new columns.
        if (oldVersion < 2) {
            database.execSQL("ALTER TABLE tasks ADD COLUMN lyricState TEXT DEFAULT 'pending'");
            database.execSQL("ALTER TABLE tasks ADD COLUMN artworkState TEXT DEFAULT 'pending'");
        }
    }

    /**
     * Replaces the whole snapshot in one transaction: every task and the old manifest are deleted,
     * and a manifest with ready=0 is inserted, so nothing is scheduled or drained until an append
     * with finish commits it. The pause flag is also cleared.
     */
    public synchronized void begin(String token) {
        pausedByClear = false;
        preferences.edit().putBoolean("paused", false).apply();
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            database.delete("tasks", null, null);
            database.delete("manifest", null, null);
            ContentValues manifest = new ContentValues();
            manifest.put("id", 1);
            manifest.put("token", token);
            manifest.put("ready", 0);
            database.insertOrThrow("manifest", null, manifest);
            database.setTransactionSuccessful();
        } finally { database.endTransaction(); }
    }

    public String playlistId() { return token(false); }
    /**
     * Returns "" when there is no manifest row, or when committedOnly is set and the snapshot is
     * not yet ready; callers take "" to mean no usable snapshot.
     */
    private String token(boolean committedOnly) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT token,ready FROM manifest WHERE id=1", null)) {
            return cursor.moveToFirst() && (!committedOnly || cursor.getInt(1) == 1) ? cursor.getString(0) : "";
        }
    }

    /**
     * Accepts a page only for the current snapshot token, committed or not, and only up to 50
     * songs. Each song is reduced to a fixed set of fields and stored with ordinal ordinalBase+i.
     * With ordinalBase 100 and 50 songs, the ordinals are 100..149 and catalogOffset becomes at
     * least 150.
     */
    public synchronized void append(String token, JSONArray songs, int ordinalBase, boolean finish) throws Exception {
        if (token.isEmpty() || !token.equals(token(false))) throw new IllegalArgumentException("stale snapshot");
        if (songs.length() > 50) throw new IllegalArgumentException("page too large");
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            for (int i = 0; i < songs.length(); i++) {
                JSONObject raw = songs.optJSONObject(i);
                // Entries without a songKey are skipped, but their index i is still used, so the
                // following songs keep their playlist positions as ordinals.
                if (raw == null || raw.optString("songKey").isEmpty()) continue;
                JSONObject song = new JSONObject();
                for (String key : new String[]{"songKey", "providerId", "mediaId", "title", "artist",
                        "album", "artwork", "durationMs"}) {
                    if (raw.has(key)) song.put(key, raw.get(key));
                }
                JSONObject providerData = raw.optJSONObject("providerData");
                if (providerData != null) {
                    JSONObject safeProviderData = new JSONObject();
                    for (String key : new String[]{"songId", "mediaMid", "albumMid", "albumId", "hash"}) {
                        Object value = providerData.opt(key);
                        // Only string or number values pass into providerData; nested objects,
                        // arrays and booleans are dropped.
                        if (providerData.has(key) && (value instanceof String || value instanceof Number)) {
                            safeProviderData.put(key, providerData.get(key));
                        }
                    }
                    song.put("providerData", safeProviderData);
                }
                ContentValues values = new ContentValues();
                values.put("song", song.optString("songKey"));
                values.put("payload", song.toString());
                values.put("ordinal", ordinalBase + i);
                // A songKey already queued, from a repeated page or a duplicate in the playlist,
                // keeps its first row, ordinal and progress.
                database.insertWithOnConflict("tasks", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            int catalogOffset = ordinalBase + songs.length();
            // max() keeps the offset monotonic, so replaying an earlier page never moves it back.
            database.execSQL("UPDATE manifest SET catalogOffset=max(catalogOffset,?) WHERE id=1", new Object[]{catalogOffset});
            // Commits the snapshot. The schedule call after the transaction depends on this,
            // because schedule returns early without a committed token.
            if (finish) database.execSQL("UPDATE manifest SET ready=1 WHERE id=1");
            database.setTransactionSuccessful();
        } finally { database.endTransaction(); }
        if (finish) schedule(1000);
    }

    /**
     * Stale tokens are ignored, so a late callback from a replaced snapshot cannot mark the new
     * catalog complete.
     */
    public synchronized void catalogComplete(String token, boolean complete) {
        if (token.equals(token(false))) {
            getWritableDatabase().execSQL("UPDATE manifest SET catalogComplete=? WHERE id=1", new Object[]{complete ? 1 : 0});
        }
    }

    /**
     * Stores only a fixed set of descriptor fields as JSON; a null value or a stale token leaves
     * the manifest unchanged.
     */
    public synchronized void descriptor(String token, JSONObject value) throws Exception {
        if (value == null || !token.equals(token(false))) return;
        JSONObject descriptor = new JSONObject();
        for (String key : new String[]{"source", "providerId", "type", "id", "name", "trackCount"}) {
            if (value.has(key)) descriptor.put(key, value.get(key));
        }
        getWritableDatabase().execSQL("UPDATE manifest SET descriptor=? WHERE id=1", new Object[]{descriptor.toString()});
    }

    public synchronized void expected(String token, int value) {
        // Zero or negative counts are ignored, so expected keeps its previous value, which starts
        // at 0.
        if (token.equals(token(false)) && value > 0) getWritableDatabase().execSQL("UPDATE manifest SET expected=? WHERE id=1", new Object[]{value});
    }

    /**
     * Reprioritizes around a song known only by key, rebuilding it from its stored payload; an
     * unknown key or a parse failure does nothing.
     */
    public void prioritizeKey(String key) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT payload FROM tasks WHERE song=?", new String[]{key})) {
            if (cursor.moveToFirst()) reprioritize(SongInfo.fromTag(new JSONObject(cursor.getString(0)), 0));
        } catch (Exception ignored) { }
    }

    /**
     * Clears the pause at once, then on the manifest thread gives the current song priority 0, up
     * to ten lookahead songs priority 1 and all others 2, in one transaction. It then protects
     * those same songs in the artwork and lyrics stores and schedules a run.
     */
    public void reprioritize(SongInfo current) {
        if (current == null) return;
        pausedByClear = false;
        preferences.edit().putBoolean("paused", false).apply();
        manifestExecutor.execute(() -> {
            List<SongInfo> protectedSongs = new ArrayList<>();
            protectedSongs.add(current);
            SQLiteDatabase database = getWritableDatabase();
            database.beginTransaction();
            try {
                database.execSQL("UPDATE tasks SET priority=2");
                database.execSQL("UPDATE tasks SET priority=0 WHERE song=?", new Object[]{current.songKey});
                for (int slot = 1; slot <= 10; slot++) {
                    SongInfo candidate = SongInfo.fromTrack(NativePlaylist.get().lookahead(current.songKey, slot), current.generation);
                    // Lookahead stops at the first slot that yields no song or yields the current
                    // song again, so a short playlist adds each lookahead song at most until it
                    // reaches the current one.
                    if (candidate == null || candidate.songKey.equals(current.songKey)) break;
                    protectedSongs.add(candidate);
                    database.execSQL("UPDATE tasks SET priority=1 WHERE song=?", new Object[]{candidate.songKey});
                }
                database.setTransactionSuccessful();
            } finally { database.endTransaction(); }
            NativeArtworkRepository.get(context).protect(protectedSongs);
            UnifiedLyricsStore.get(context).protect(protectedSongs);
            schedule(1000);
        });
    }

    /**
     * Gate for all bulk network work. It refuses when paused, disabled, without a connectivity
     * manager, or when the active network lacks internet capability; otherwise ResourceCachePolicy
     * decides from wifiOnly, Wi-Fi transport, metering and Data Saver.
     */
    public boolean networkAllowed() {
        if (pausedByClear || !preferences.getBoolean("enabled", true)) return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false;
        return ResourceCachePolicy.allowBulkNetwork(
                true,
                preferences.getBoolean("wifiOnly", false),
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
                manager.isActiveNetworkMetered(),
                manager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
    }

    /**
     * Cancelling the pending job matters because schedule never replaces a pending job, so a
     * changed wifiOnly constraint would not apply otherwise. When disabled, nothing is
     * rescheduled.
     */
    public void configure(boolean enabled, boolean wifiOnly) {
        preferences.edit().putBoolean("enabled", enabled).putBoolean("wifiOnly", wifiOnly).apply();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) scheduler.cancel(JOB_ID);
        if (enabled) {
            pausedByClear = false;
            preferences.edit().putBoolean("paused", false).apply();
            scheduleNext();
        }
    }

    /**
     * Returns without effect when paused, disabled, lacking a committed snapshot, or when a job is
     * already pending; in that last case the existing job's delay stays as it is. Latency is
     * floored at one second, and the job is persisted across reboots with a 30-second exponential
     * backoff.
     */
    void schedule(long delay) {
        if (pausedByClear || !preferences.getBoolean("enabled", true) || token(true).isEmpty()) return;
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            jobNote("scheduler-unavailable", "");
            return;
        }
        if (scheduler.getPendingJob(JOB_ID) != null) return;
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID,
                new ComponentName(context, ResourceCacheJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(Math.max(1000, delay))
                .setPersisted(true)
                .setBackoffCriteria(30000, JobInfo.BACKOFF_POLICY_EXPONENTIAL);
        // From API 28 on, wifiOnly becomes a required Wi-Fi network with internet. Earlier
        // versions keep NETWORK_TYPE_ANY and rely on networkAllowed inside drain to skip work.
        if (preferences.getBoolean("wifiOnly", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.setRequiredNetwork(new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build());
        }
        int result = scheduler.schedule(builder.build());
        // Records an estimated wall-clock start and whether JobScheduler accepted the job, for
        // status.
        preferences.edit()
                .putLong("nextRunAt", System.currentTimeMillis() + Math.max(1000, delay))
                .putString("jobState", result == JobScheduler.RESULT_SUCCESS
                        ? "scheduled" : "schedule-rejected")
                .apply();
    }

    /**
     * A "running" state records a start time and every other state records an end time; a
     * non-empty value also replaces lastError. Each note is forwarded to PlaybackDiagnostics.
     */
    public void jobNote(String state, String value) {
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = preferences.edit().putString("jobState", state);
        if ("running".equals(state)) editor.putLong("lastJobStart", now);
        else editor.putLong("lastJobEnd", now);
        if (!value.isEmpty()) editor.putString("lastError", value);
        editor.apply();
        PlaybackDiagnostics.note("resource-job", new JSObject().put("state", state).put("reason", value));
    }

    /**
     * Schedules only when pending tasks exist. For example, with the network disallowed the delay
     * is at least 900000 ms, whatever the continuation delay computed from the earliest due time.
     */
    void scheduleNext() {
        long due = nextDue();
        if (due < 0) return;
        boolean network = networkAllowed();
        // 当前网络不允许批量下载时改用低频重探测，避免禁网时空转。
        long requested = network ? 1000L : 15L * 60L * 1000L;
        long delay = Math.max(requested, ResourceCachePolicy.continuationDelay(
                due, System.currentTimeMillis()));
        schedule(delay);
    }
    /**
     * min() over no rows yields NULL, which becomes -1 so callers can tell an empty queue from a
     * due time.
     */
    private long nextDue() {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT min(due) FROM tasks WHERE state=0", null)) {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : -1L;
        }
    }
    /**
     * Resets lastAudit so auditFiles runs immediately and returns completed tasks whose files have
     * vanished to pending before rescheduling.
     */
    public synchronized void resume(boolean clean) {
        lastAudit = 0L;
        auditFiles();
        pausedByClear = false;
        preferences.edit().putBoolean("paused", false).apply();
        // 手动继续是一个新的用户意图边界：
        // - 强制模式清除失败锁与平台尝试计数，使曾经耗尽的条目获得新预算；
        // - 非强制继续只解除本地暂停，不为仍处硬退避的条目制造额外网络尝试。
        if (clean) getWritableDatabase().execSQL("UPDATE tasks SET state=0,attempt=0,due=0 WHERE state=2");
        // Resets platform attempts only for tasks the platform has not finished.
        if (clean) getWritableDatabase().execSQL("UPDATE tasks SET platformAttempt=0,platformDue=0 WHERE platformDone=0");
        scheduleNext();
    }

    /**
     * Returns whether pending tasks remain. If another thread is already draining, it returns true
     * without doing anything, reporting the queue as still having work.
     */
    boolean drain(BooleanSupplier stopped) {
        if (!draining.compareAndSet(false, true)) return true;
        try { return drainBatch(stopped); }
        finally { draining.set(false); }
    }

    /**
     * Processes at most 24 tasks or 90 seconds of work against the committed token captured at
     * entry. It stops early on a stop signal, a disallowed network, or a replaced or cleared
     * snapshot.
     */
    private boolean drainBatch(BooleanSupplier stopped) {
        String token = token(true);
        int processed = 0;
        long deadline = SystemClock.elapsedRealtime() + 90_000L;
        while (!stopped.getAsBoolean() && networkAllowed() && token.equals(token(true))
                && !token.isEmpty() && processed++ < 24 && SystemClock.elapsedRealtime() < deadline) {
            final String key;
            final String payload;
            final int attempt;
            final int priority;
            // Picks the pending task that is due now, with the lowest priority value first and
            // playlist order second; if none is due, the batch ends.
            try (Cursor cursor = getReadableDatabase().rawQuery(
                    "SELECT song,payload,attempt,priority FROM tasks WHERE state=0 AND due<=? ORDER BY priority,ordinal LIMIT 1",
                    new String[]{String.valueOf(System.currentTimeMillis())})) {
                if (!cursor.moveToFirst()) break;
                key = cursor.getString(0);
                payload = cursor.getString(1);
                attempt = cursor.getInt(2);
                priority = cursor.getInt(3);
            }
            String outcome = "ready";
            boolean lyricsDone = false;
            boolean artworkDone = false;
            boolean lyricsRateLimited = false;
            String lyricsAttempt = "miss";
            String artworkAttempt = "miss";
            try {
                SongInfo song = SongInfo.fromTag(new JSONObject(payload), 0);
                UnifiedLyricsStore lyrics = UnifiedLyricsStore.get(context);
                UnifiedLyricsStore.Record lyricsRecord = lyrics.get(key);
                lyricsAttempt = lyricsRecord == null ? "miss" : "unified:" + lyricsRecord.sourceId;
                // Lyrics count as done when the unified store already has a timeline or a
                // confirmed "none".
                lyricsDone = lyricsRecord != null && (lyricsRecord.hasTimeline()
                        || "none".equals(lyricsRecord.status));
                if (!lyricsDone) {
                    NativeLyricsRepository repository = NativeLyricsRepository.get(context);
                    // The supplier re-checks stop, token and network, so a long lyrics fetch can
                    // abandon its work when the job ends or the snapshot changes.
                    NativeLyricsRepository.Result preparation = repository.load(
                            song, 0, null, () -> !stopped.getAsBoolean()
                                    && token.equals(token(true)) && networkAllowed());
                    lyricsRateLimited =
                            preparation.status == NativeLyricsRepository.Status.RATE_LIMITED;
                    if (preparation.hasTimeline()) {
                        String unified = LyricVariantConverter
                                .convertLyricInfoJson(context, preparation.json);
                        LyricTimelineAuthority.commitNative(lyrics, key, unified,
                                preparation.hasTranslation, "native-" + preparation.source,
                                LyricVariantConverter.currentRule(context).id);
                        lyricsDone = true;
                        outcome = preparation.status.name();
                        lyricsAttempt = preparation.source + ":" + preparation.status.name();
                    } else if (preparation.status == NativeLyricsRepository.Status.NOT_FOUND) {
                        // A NOT_FOUND result is stored as "none", so later runs and the audit
                        // treat the song as settled instead of retrying it.
                        lyrics.put(key, "none", null, false, false, "native-none", "native", false,
                                LyricVariantConverter.currentRule(context).id);
                        lyricsDone = true;
                        outcome = preparation.status.name();
                        lyricsAttempt = preparation.source + ":" + preparation.status.name();
                    } else {
                        outcome = preparation.status.name();
                        lyricsAttempt = preparation.source + ":" + preparation.status.name();
                    }
                }
                // Leaving here skips the row update, so the task keeps its old state and attempt
                // and is picked again in a later batch.
                if (stopped.getAsBoolean() || !token.equals(token(true))) break;
                NativeArtworkRepository artwork = NativeArtworkRepository.get(context);
                // Artwork is done when the song has no artwork URL or the file is already cached.
                artworkDone = song.artworkUrl.isEmpty()
                        || artwork.cachedFile(song.artworkUrl) != null;
                artworkAttempt = artworkDone ? "disk-or-not-required" : "network";
                // 仅在允许批量联网时下载缺失的封面。
                if (!artworkDone && networkAllowed()) {
                    // ensureFile's result is not used; the cache check right after it decides
                    // whether the artwork counts as done.
                    artwork.ensureFile(song.artworkUrl, false);
                    artworkDone = artwork.cachedFile(song.artworkUrl) != null;
                }
            } catch (Exception error) { outcome = error.getClass().getSimpleName(); }
            // Rate limits and cases where lyrics succeeded do not overwrite lastError.
            if (!"ready".equals(outcome) && !lyricsDone && !lyricsRateLimited) {
                preferences.edit().putString("lastError", outcome).apply();
            }
            int nextAttempt = attempt + 1;
            // Holding the monitor means begin cannot replace the snapshot between the token check
            // and the update; the pausedByClear check lets a clear that started during the fetch
            // discard this result.
            synchronized (this) {
                if (pausedByClear || stopped.getAsBoolean() || !token.equals(token(true))) break;
                ContentValues update = new ContentValues();
                // Three tries before failing: attempt 0 or 1 with work missing stays pending (0),
                // attempt 2 with work missing becomes failed (2), and having both lyrics and
                // artwork makes it complete (1) on any try.
                int state = lyricsDone && artworkDone ? 1 : attempt < 2 ? 0 : 2;
                update.put("state", state);
                update.put("lyricState", lyricsDone ? "available" : lyricsRateLimited ? "rate-limited" : "retry");
                update.put("artworkState", artworkDone ? "available" : "retry");
                update.put("attempt", nextAttempt);
                long resourceRetry = System.currentTimeMillis()
                        + ResourceCachePolicy.retryDelay(attempt, lyricsRateLimited);
                long sharedBudgetRetry = Math.max(NativeLyricsRepository.get(context).retryNotBefore(),
                        NativeArtworkRepository.get(context).retryNotBefore());
                // The later of this task's own backoff and the repositories' shared not-before
                // times, so a global rate limit pushes every retried task back together.
                update.put("due", Math.max(resourceRetry, sharedBudgetRetry));
                getWritableDatabase().update("tasks", update, "song=?", new String[]{key});
            }
            if (lyricsDone && artworkDone) preferences.edit().putLong("lastSuccess", System.currentTimeMillis()).apply();
            // Reflects only the last processed task: the first resource still missing, or
            // "verified".
            preferences.edit().putString("phase", !lyricsDone ? "lyrics"
                    : !artworkDone ? "artwork" : "verified").apply();
            // The song key is anonymized before it reaches diagnostics.
            PlaybackDiagnostics.note("resource-cache", new JSObject().put("playlistId", token)
                    .put("song", PlaybackDiagnostics.anonKey(key)).put("priority", priority)
                    .put("lyricsReady", lyricsDone).put("artworkReady", artworkDone)
                    .put("lyricSource", lyricsAttempt).put("artworkSource", artworkAttempt)
                    .put("attempt", nextAttempt).put("outcome", outcome));
        }
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT count(*) FROM tasks WHERE state=0", null)) {
            // Counts pending tasks even if they are not yet due; a clear during the batch makes it
            // report false.
            return !pausedByClear && cursor.moveToFirst() && cursor.getInt(0) > 0;
        }
    }

    /**
     * Wall-clock time of the last audit; auditFiles runs at most once every 30 seconds unless
     * resume resets this to 0.
     */
    private long lastAudit;
    /**
     * Returns a completed task to pending, with fresh attempts, when its lyric record is missing,
     * has no disk copy, or has neither timeline nor "none", or when its artwork URL has no cached
     * file. Any exception ends the scan and is recorded as "audit-failed".
     */
    private synchronized void auditFiles() {
        if (System.currentTimeMillis() - lastAudit < 30000) return;
        lastAudit = System.currentTimeMillis();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT song,payload FROM tasks WHERE state=1", null)) {
            while (cursor.moveToNext()) {
                JSONObject payload = new JSONObject(cursor.getString(1));
                String key = cursor.getString(0);
                String artwork = payload.optString("artwork");
                UnifiedLyricsStore.Record lyrics = UnifiedLyricsStore.get(context).get(key);
                if ((lyrics == null || !UnifiedLyricsStore.get(context).hasDiskRecord(key)
                        || (!lyrics.hasTimeline()
                        && !"none".equals(lyrics.status))) || (!artwork.isEmpty()
                        && NativeArtworkRepository.get(context).cachedFile(artwork) == null)) {
                    getWritableDatabase().execSQL("UPDATE tasks SET state=0,attempt=0,due=0 WHERE song=?", new Object[]{key});
                }
            }
        } catch (Exception error) { jobNote("audit-failed", error.getClass().getSimpleName()); }
    }

    /**
     * Builds the status map from the task counts, the manifest, the current song, policy, job
     * diagnostics, lyric quality and platform progress; it runs a throttled audit first so the
     * completed count reflects files on disk.
     */
    public JSObject status() {
        auditFiles();
        JSObject result = new JSObject()
                .put("playlistId", token(false))
                .put("enabled", preferences.getBoolean("enabled", true))
                .put("wifiOnly", preferences.getBoolean("wifiOnly", false));
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT count(*),sum(CASE WHEN state=1 THEN 1 ELSE 0 END),"
                        + "sum(CASE WHEN state=2 THEN 1 ELSE 0 END) FROM tasks", null)) {
            if (cursor.moveToFirst()) result.put("total", cursor.getInt(0))
                    .put("completed", cursor.getInt(1)).put("failed", cursor.getInt(2));
        }
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT expected,descriptor,catalogOffset,catalogComplete FROM manifest WHERE id=1",
                null)) {
            if (cursor.moveToFirst()) {
                try {
                    if (!cursor.isNull(1)) {
                        result.put("descriptor", new JSONObject(cursor.getString(1)));
                    }
                } catch (Exception ignored) { }
                result.put("catalogOffset", cursor.getInt(2));
                // 清单尚未完整时，提供方声明的规模可能大于已发现数量；
                // 完整后只报告实际入队的数量。
                int discovered = result.optInt("total");
                // Until the catalog is complete, total is the larger of the queued and expected
                // counts: 120 queued against 300 expected gives 300, and once complete it gives
                // 120.
                result.put("discovered", discovered)
                        .put("playlistTotal", cursor.getInt(0))
                        .put("total", cursor.getInt(3) != 1
                                ? Math.max(discovered, cursor.getInt(0)) : discovered)
                        .put("metadataComplete", cursor.getInt(3) == 1);
            }
        }
        SongInfoLoader loader = SongInfoLoader.get();
        String currentKey = loader == null ? "" : loader.currentSongKey();
        UnifiedLyricsStore.Record currentLyrics =
                UnifiedLyricsStore.get(context).get(currentKey);
        JSONObject currentSong = metadata(currentKey);
        result.put("currentSong", PlaybackDiagnostics.anonKey(currentKey))
                .put("currentHasTimeline", currentLyrics != null && currentLyrics.hasTimeline())
                .put("currentLyricState", currentLyrics == null ? "pending" : currentLyrics.status)
                .put("currentVersion", currentLyrics == null ? ""
                        : currentLyrics.lyricsHash + "@" + currentLyrics.revision)
                .put("currentArtworkLocal", currentSong != null
                        && NativeArtworkRepository.get(context).cachedFile(
                                currentSong.optString("artwork")) != null);
        // "identity-missing" means the current song has no task row, and "not-required" means it
        // has no artwork URL.
        result.put("currentArtworkState", currentSong == null ? "identity-missing"
                : currentSong.optString("artwork").isEmpty() ? "not-required"
                : result.optBoolean("currentArtworkLocal") ? "local" : "miss");
        boolean allowed = networkAllowed();
        result.put("networkAllowed", allowed).put("paused", pausedByClear);
        long nextDue = nextDue();
        // Floored at zero so the display never shows negative pending.
        result.put("pending", Math.max(0, result.optInt("discovered")
                        - result.optInt("completed") - result.optInt("failed")))
                .put("nextDue", nextDue)
                .put("jobState", draining.get() ? "running"
                        : "running".equals(preferences.getString("jobState", "unknown")) ? "unknown"
                        : preferences.getString("jobState", "unknown"))
                .put("lastJobStart", preferences.getLong("lastJobStart", 0))
                .put("lastJobEnd", preferences.getLong("lastJobEnd", 0))
                .put("lastSuccess", preferences.getLong("lastSuccess", 0))
                .put("lastError", preferences.getString("lastError", ""))
                .put("nextRunAt", preferences.getLong("nextRunAt", 0))
                .put("phase", preferences.getString("phase", "")).put("running", draining.get());
        // 歌词质量统计需扫描全部任务，最多每三十秒重新计算一次。
        if (System.currentTimeMillis() - lastQualityAt > 30_000) {
            int confirmed = 0;
            int provisional = 0;
            int noLyrics = 0;
            try (Cursor cursor = getReadableDatabase().rawQuery("SELECT song FROM tasks", null)) {
                while (cursor.moveToNext()) {
                    UnifiedLyricsStore.Record record =
                            UnifiedLyricsStore.get(context).get(cursor.getString(0));
                    if (record == null) continue;
                    if ("none".equals(record.status)) noLyrics++;
                    else if (record.hasTimeline()) {
                        // Timed lyrics count as confirmed only when the user chose them or
                        // confirmedBy is "stage"; other timelines are provisional, and songs
                        // without a record are not counted.
                        if (record.userChoice || "stage".equals(record.confirmedBy)) confirmed++;
                        else provisional++;
                    }
                }
            }
            qualityConfirmed = confirmed;
            qualityProvisional = provisional;
            qualityNone = noLyrics;
            lastQualityAt = System.currentTimeMillis();
        }
        result.put("confirmedLyrics", qualityConfirmed)
                .put("provisionalLyrics", qualityProvisional)
                .put("noLyrics", qualityNone);
        // A platform failure is a task not yet done after two or more attempts, which is the same
        // bound platformCandidates uses to stop offering it.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT sum(CASE WHEN platformDone=1 THEN 1 ELSE 0 END),"
                        + "sum(CASE WHEN platformDone=0 THEN 1 ELSE 0 END),"
                        + "sum(CASE WHEN platformDone=0 AND platformAttempt>=2 THEN 1 ELSE 0 END)"
                        + " FROM tasks", null)) {
            if (cursor.moveToFirst()) result.put("platformCompleted", cursor.getInt(0))
                    .put("platformPending", cursor.getInt(1)).put("platformFailed", cursor.getInt(2));
        }
        return result.put("cachedSongs", UnifiedLyricsStore.get(context).diskRecordCount())
                .put("lyricsBytes", UnifiedLyricsStore.get(context).diskBytes()
                        + NativeLyricsRepository.get(context).diskBytes())
                .put("artworkBytes", NativeArtworkRepository.get(context).diskBytes());
    }
    /**
     * Cached lyric quality counts and their computation time, refreshed by status at most every 30
     * seconds.
     */
    private long lastQualityAt;
    private int qualityConfirmed;
    private int qualityProvisional;
    private int qualityNone;

    /**
     * Offers at most one track, limited by LIMIT 1: not done, fewer than two attempts, due now, in
     * priority order. The list is empty when the network gate refuses.
     */
    public JSObject platformCandidates() throws Exception {
        JSONArray tracks = new JSONArray();
        if (networkAllowed()) {
            try (Cursor cursor = getReadableDatabase().rawQuery(
                    "SELECT payload FROM tasks WHERE platformDone=0 AND platformAttempt<2 AND platformDue<=? ORDER BY priority,ordinal LIMIT 1",
                    new String[]{String.valueOf(System.currentTimeMillis())})) {
                while (cursor.moveToNext()) tracks.put(new JSONObject(cursor.getString(0)));
            }
        }
        return new JSObject().put("playlistId", token(false)).put("allowed", networkAllowed()).put("tracks", tracks);
    }
    /**
     * Each report increments the attempt and pushes platformDue five minutes out, whatever the
     * outcome. Two failed reports exclude the song from candidates until resume(true). An unknown
     * key updates no row.
     */
    public void platformResult(String key, boolean success) {
        getWritableDatabase().execSQL("UPDATE tasks SET platformDone=?,platformAttempt=platformAttempt+1,"
                + "platformDue=? WHERE song=?", new Object[]{success ? 1 : 0,
                System.currentTimeMillis() + 300_000, key});
    }

    /**
     * Returns null when the key is not queued or its payload does not parse.
     */
    public JSONObject metadata(String key) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT payload FROM tasks WHERE song=?", new String[]{key})) {
            return cursor.moveToFirst() ? new JSONObject(cursor.getString(0)) : null;
        } catch (Exception error) { return null; }
    }

    /**
     * The pause is set first so a running drain sees it at its synchronized check and discards its
     * result. The job is then cancelled, downloaded data is cleared in all three stores, and every
     * task is reset to pending with no attempts.
     */
    public void clearDownloadable() {
        pausedByClear = true;
        preferences.edit().putBoolean("paused", true).apply();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) scheduler.cancel(JOB_ID);
        UnifiedLyricsStore.get(context).clearDownloadable();
        NativeLyricsRepository.get(context).clearDownloadable();
        NativeArtworkRepository.get(context).clearDownloadable();
        synchronized (this) {
            getWritableDatabase().execSQL("UPDATE tasks SET state=0,attempt=0,due=0,platformDone=0,"
                    + "platformAttempt=0,platformDue=0");
        }
    }
}
