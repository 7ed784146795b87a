/*
 * Schedules lyric and artwork loading for the playing song and its upcoming songs, then pushes the
 * results into the lyric bridge, the unified lyric store and the playback session. A track change
 * bumps a generation counter and rebuilds the wanted key set from the caller's ahead list plus
 * native playlist lookahead. It then prunes cooldowns and submits every target; refresh resubmits
 * without any of that. Each submission passes ready, cooldown and in-flight gates, then runs on a
 * single-thread executor chosen by whether the song is current. Worker tasks recheck the wanted
 * set and the song's stamped generation before publishing; failures set per-song cooldowns or
 * schedule backoff retries.
 */
package io.github.gartarix.tingyu.playback;

import android.content.Context;

import com.getcapacitor.JSObject;

import io.github.gartarix.tingyu.CrashDiagnostics;
import io.github.gartarix.tingyu.FoliaPlaybackService;
import io.github.gartarix.tingyu.RearNativeTrack;
import io.github.gartarix.tingyu.coloros.ColorOsLyricBridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SongInfo execution owner. It schedules only identity facts; lyric IO and policy are delegated to native owners.
 */
public final class SongInfoLoader {
    /**
     * Caps both the entries taken from the caller's ahead list and the native lookahead positions
     * probed (1 to 10). One schedule can therefore hold the current song plus up to twenty others.
     */
    private static final int AHEAD_COUNT = 10;
    /**
     * Default cooldown after a lyric exception or network failure, or a failed artwork load.
     * Rate-limited lyrics use 300,000 ms and no-identity lyrics use 600,000 ms instead.
     */
    private static final long RETRY_COOLDOWN_MS = 90_000;

    /**
     * Static, so planned and outcome records go to one ledger for the whole process, shared by
     * whatever instance is attached.
     */
    private static final LyricChainLedger LEDGER = new LyricChainLedger();
    public static LyricChainLedger ledger() { return LEDGER; }

    private static volatile SongInfoLoader instance;

    /**
     * Returns null until attach has run once.
     */
    public static SongInfoLoader get() { return instance; }

    /**
     * Synchronized lazy creation, so concurrent callers get one instance; a context passed after
     * the first call is ignored.
     */
    public static synchronized SongInfoLoader attach(Context context) {
        if (instance == null) instance = new SongInfoLoader(context);
        return instance;
    }

    private final Context context;
    private final NativeLyricsRepository lyrics;
    private final NativeArtworkRepository artwork;
    /**
     * Consulted before any network load and written through the timeline authority after a native
     * fetch.
     */
    private final io.github.gartarix.tingyu.playback.UnifiedLyricsStore unified;
    private final LyricRetryCoordinator lyricRetries;

    /** Two lanes prevent ahead prefetch from delaying current syncedLyric build. */
    private final ExecutorService lyricsExecutor;
    /**
     * Choosing between this executor and lyricsExecutor happens at submit time, so a song that
     * becomes current after being queued here stays on this lane.
     */
    private final ExecutorService aheadLyricsExecutor;
    /** Current-song artwork must not wait behind queued current/ahead lyrics. */
    private final ExecutorService currentArtworkExecutor = Executors.newSingleThreadExecutor(r -> new Thread(r, "tingyu-artwork-current"));
    /**
     * Non-current artwork lane; current-song artwork goes to currentArtworkExecutor instead.
     */
    private final ExecutorService artworkExecutor;

    /**
     * Insertion-ordered keys from the last track change. Clear-and-fill and the membership read in
     * isWanted both hold this set's lock, so a reader never sees a half-built set.
     */
    private final Set<String> wanted = Collections.synchronizedSet(new LinkedHashSet<String>());
    /**
     * add returns false for a key already queued or running, which is how duplicate submissions
     * are dropped; the task's finally block removes the key again.
     */
    private final Set<String> lyricsInFlight = ConcurrentHashMap.newKeySet();
    private final Set<String> artworkInFlight = ConcurrentHashMap.newKeySet();
    /**
     * Values are SystemClock.elapsedRealtime deadlines, and a submission is skipped while the
     * clock is still below them. Keys outside the wanted set are pruned on each track change.
     */
    private final Map<String, Long> lyricsCooldown = new ConcurrentHashMap<>();
    private final Map<String, Long> artworkCooldown = new ConcurrentHashMap<>();
    /**
     * Starts at 1 and rises only on a real track change. Each SongInfo carries the value stamped
     * when it was scheduled, so a mismatch marks work as stale.
     */
    private final java.util.concurrent.atomic.AtomicInteger generation = new java.util.concurrent.atomic.AtomicInteger(1);

    /** Elapsed realtime of the last schedule; 0 means none yet. */
    private volatile long lastScheduledAtElapsed;
    /** Song key of the currently playing track. */
    private volatile String currentKey = "";

    /**
     * Main-looper handler whose postDelayed is handed to the retry coordinator as its delay
     * scheduler.
     */
    private final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());

    private SongInfoLoader(Context context) {
        // The application context is kept so this long-lived singleton does not hold on to the
        // context it was given.
        this.context = context.getApplicationContext();
        this.lyrics = NativeLyricsRepository.get(this.context);
        this.artwork = NativeArtworkRepository.get(this.context);
        this.unified = io.github.gartarix.tingyu.playback.UnifiedLyricsStore.get(this.context);
        // Daemon worker threads, so these queues do not keep the JVM alive on their own.
        this.lyricsExecutor = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "tingyu-lyrics"); t.setDaemon(true); return t; });
        this.aheadLyricsExecutor = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "tingyu-lyrics-ahead"); t.setDaemon(true); return t; });
        this.artworkExecutor = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "tingyu-artwork"); t.setDaemon(true); return t; });
        // 重试经 mainHandler 延迟执行，仅当歌曲仍为当前曲目且 bridge 状态为 pending 时才重试。
        this.lyricRetries = new LyricRetryCoordinator(LyricFetchRetryPolicy.RETRY_DELAYS_MS, mainHandler::postDelayed,
                songKey -> songKey.equals(currentKey) && "pending".equals(ColorOsLyricBridge.stateOf(songKey)));
    }

    public String currentSongKey() { return currentKey; }

    public int generation() { return generation.get(); }

    /**
     * A null current song is ignored. Any throwable from scheduling is caught and recorded, so the
     * caller never sees it.
     */
    public void onTrackChanged(SongInfo current, List<SongInfo> ahead) {
        if (current == null) return;
        try {
            runTrackChanged(current, ahead);
        } catch (Throwable t) {
            crash("songinfo-schedule", t);
        }
    }

    private void runTrackChanged(SongInfo current, List<SongInfo> ahead) {
        // currentKey starts empty, so the first call counts as a change for any non-empty key. A
        // repeated call for the same song keeps the generation, so its running tasks stay valid.
        boolean trackChanged = !current.songKey.equals(currentKey);
        if (trackChanged) {
            // Pending retries for the outgoing song are cancelled before currentKey moves on.
            lyricRetries.cancel(currentKey);
            currentKey = current.songKey;
            generation.incrementAndGet();
        }
        PlaylistResourceCache.get(context).reprioritize(current);
        // Read after the possible increment, so every target in this pass is stamped with the new
        // generation.
        int currentGeneration = generation.get();
        List<SongInfo> targets = new ArrayList<>();
        targets.add(current.withGeneration(currentGeneration));
        if (ahead != null) {
            for (int i = 0; i < Math.min(AHEAD_COUNT, ahead.size()); i++) {
                SongInfo item = ahead.get(i);
                // Null entries and entries with empty keys are skipped.
                if (item != null && !item.songKey.isEmpty()) targets.add(item.withGeneration(currentGeneration));
            }
        }
        // 用原生播放列表的后续曲目补齐提前窗口，跳过已在列表中的歌曲。
        for (int i = 1; i <= AHEAD_COUNT; i++) {
            // Probing stops at the first position that yields no song, or when the playlist wraps
            // back to the current song. For example, in a three-song loop, position 3 returns the
            // current key and ends the loop.
            SongInfo look = SongInfo.fromTrack(NativePlaylist.get().lookahead(current.songKey, i), currentGeneration);
            if (look == null || look.songKey.equals(current.songKey)) break;
            boolean seen = false;
            // Lookahead songs already in targets, from the caller's list or an earlier position,
            // are not added twice.
            for (SongInfo existing : targets) { if (existing.songKey.equals(look.songKey)) { seen = true; break; } }
            if (!seen) targets.add(look);
        }
        // Rebuilt under the set's own lock, so isWanted cannot observe the empty set between clear
        // and refill.
        synchronized (wanted) {
            wanted.clear();
            for (SongInfo value : targets) wanted.add(value.songKey);
        }
        // Only songs leaving the window lose their cooldown, so a song that stays in range keeps
        // its back-off. A song that drops out and later returns starts fresh.
        lyricsCooldown.keySet().removeIf(key -> !wanted.contains(key));
        artworkCooldown.keySet().removeIf(key -> !wanted.contains(key));
        // Feeds msSinceSchedule.
        lastScheduledAtElapsed = android.os.SystemClock.elapsedRealtime();
        boolean foreground = activityAlive();
        // The song key is anonymized before it reaches diagnostics.
        PlaybackDiagnostics.note("songinfo-schedule", new JSObject()
                .put("song", PlaybackDiagnostics.anonKey(current.songKey))
                .put("generation", currentGeneration).put("targets", targets.size())
                .put("changed", trackChanged).put("foreground", foreground)
                .put("lyric", ColorOsLyricBridge.stateOf(current.songKey))
                .put("artwork", current.artworkUrl.isEmpty() ? "uri-missing" : "has-uri"));
        // The current song was added first, so its lyric and artwork tasks are queued ahead of the
        // rest. The ledger marks every other target as an ahead entry.
        for (SongInfo song : targets) {
            boolean isCurrent = song.songKey.equals(current.songKey);
            LEDGER.planned(song.songKey, currentGeneration, !isCurrent);
            submitLyrics(song);
            submitArtwork(song);
        }
    }

    /**
     * Resubmits the current song and up to ten ahead entries without bumping the generation or
     * rebuilding the wanted set. Ahead songs not already wanted are dropped when their lyric or
     * artwork task runs.
     */
    public void refresh(SongInfo current, List<SongInfo> ahead) {
        if (current == null) return;
        try {
            // Adopts the song as current only when no track change has set one yet.
            if (currentKey.isEmpty()) currentKey = current.songKey;
            PlaylistResourceCache.get(context).reprioritize(current);
            int currentGeneration = generation.get();
            submitLyrics(current.withGeneration(currentGeneration));
            submitArtwork(current.withGeneration(currentGeneration));
            if (ahead != null) {
                for (int i = 0; i < Math.min(AHEAD_COUNT, ahead.size()); i++) {
                    if (ahead.get(i) != null) {
                        submitLyrics(ahead.get(i).withGeneration(currentGeneration));
                        submitArtwork(ahead.get(i).withGeneration(currentGeneration));
                    }
                }
            }
        } catch (Throwable t) {
            crash("songinfo-refresh", t);
        }
    }

    /**
     * Each reporting step is wrapped on its own, so a failure while recording cannot escape from
     * the catch blocks that call this method.
     */
    private void crash(String where, Throwable t) {
        try { PlaybackDiagnostics.note("songinfo-failure", new JSObject()
                .put("source", where)
                .put("error", t.getClass().getSimpleName())
                .put("thread", Thread.currentThread().getName())); } catch (Throwable ignored) {}
        try { CrashDiagnostics.record(context, where, Thread.currentThread().getName(), t); } catch (Throwable ignored) {}
    }

    public boolean isCurrent(String songKey) {
        // The volatile key is read once, so the empty check and the comparison see the same value.
        // Null keys and the no-song-yet state both give false.
        String current = currentKey;
        return songKey != null && !current.isEmpty() && songKey.equals(current);
    }

    /**
     * Three gates run in order: a bridge already in the ready state, an unexpired cooldown, and an
     * in-flight duplicate. Only a song passing all three reaches an executor.
     */
    private void submitLyrics(SongInfo song) {
        if (song == null || song.songKey.isEmpty()) return;
        if ("ready".equals(ColorOsLyricBridge.stateOf(song.songKey))) {
            PlaybackDiagnostics.note("lyrics-cache-hit", describe("bridge", song, true).put("state", "ready"));
            return;
        }
        Long cooldown = lyricsCooldown.get(song.songKey);
        // The comparison is strict. For example, a failure at 1,000,000 ms sets a deadline of
        // 1,090,000; a submission at 1,050,000 is skipped, and one at 1,090,000 proceeds.
        if (cooldown != null && android.os.SystemClock.elapsedRealtime() < cooldown) {
            PlaybackDiagnostics.note("lyrics-cache-hit", describe("cooldown", song, false).put("state", ColorOsLyricBridge.stateOf(song.songKey)));
            return;
        }
        if (!lyricsInFlight.add(song.songKey)) return;
        java.util.concurrent.ExecutorService executor = isCurrent(song.songKey) ? lyricsExecutor : aheadLyricsExecutor;
        executor.execute(() -> {
            try {
                runLyrics(song);
            } catch (Throwable t) {
                crash("lyrics-task", t);
                // A throwing task still gets a FAILED ledger entry but no cooldown, so the next
                // submission runs it again.
                LEDGER.outcome(song.songKey, LyricChainLedger.Outcome.FAILED, "exception", 0);
            } finally {
                // Cleared in finally, so neither a failure nor an early return leaves the key
                // blocked.
                lyricsInFlight.remove(song.songKey);
            }
        });
    }

    /** 按策略退避重试：清除 cooldown 后延迟重新提交 submitLyrics，generation 变化则放弃。 */
    private void scheduleLyricFetchRetry(SongInfo song, String reason) {
        // The decision comes from the failure reason and the attempts already counted for this
        // key.
        LyricFetchRetryPolicy.Decision decision = LyricFetchRetryPolicy.decide(reason, lyricRetries.attemptsOf(song.songKey));
        if (!decision.retry) return;
        // runLyrics has just set a cooldown for this key. Removing it lets the delayed
        // resubmission pass the cooldown gate; when the policy declines, the cooldown stands.
        lyricsCooldown.remove(song.songKey);
        lyricRetries.onFailure(song.songKey, () -> {
            try {
                // A retry that fires after a track change is abandoned.
                if (song.generation != generation.get()) return;
                PlaybackDiagnostics.note("lyrics-retry", describe("native", song, true)
                        .put("attempt", lyricRetries.attemptsOf(song.songKey)).put("delayMs", decision.delayMs));
                // Passes the same generation as the song's, since the check above guarantees they
                // are equal.
                submitLyrics(song.withGeneration(generation.get()));
            } catch (Throwable t) {
                crash("lyrics-retry", t);
            }
        });
    }

    // ---- lyrics ---------------------------------------------------------

    private void runLyrics(SongInfo song) {
        // Rechecked at run time because the queue may lag behind track changes.
        if (!isWanted(song.songKey)) {
            PlaybackDiagnostics.note("lyrics-failure", describe("not-wanted", song, false).put("reason", "dropped"));
            return; // 范围外歌曲直接丢弃
        }
        io.github.gartarix.tingyu.playback.UnifiedLyricsStore.Record unifiedRecord = unified.get(song.songKey);
        // A stored timeline is published straight from the store, with no network load.
        if (unifiedRecord != null && unifiedRecord.hasTimeline()) {
            lyricRetries.cancel(song.songKey);
            publishUnified(song, unifiedRecord);
            return; // 已有时间轴，不再进入联网链
        }
        long started = android.os.SystemClock.elapsedRealtime();
        PlaybackDiagnostics.note("lyrics-request", describe("native", song, isCurrent(song.songKey))
                .put("title", song.title.isEmpty() ? "missing" : "present")
                .put("durationMs", song.durationMs)
                .put("foreground", activityAlive()));
        LyricFetchBudget budget = LyricFetchBudget.start(started);
        NativeLyricsRepository.Result result = null;
        try {
            // Ahead songs only load when the playlist cache allows network use.
            if (!isCurrent(song.songKey) && !PlaylistResourceCache.get(context).networkAllowed()) return;
            // The load receives a check that stays true only while the song is wanted and its
            // generation is still live.
            result = lyrics.load(song, song.generation, budget,
                    () -> isWanted(song.songKey) && song.generation == generation.get());
        } catch (Throwable t) { /* recorded below */ }
        long elapsed = android.os.SystemClock.elapsedRealtime() - started;
        // The result stays null both when load throws and when it returns null.
        if (result == null) {
            PlaybackDiagnostics.note("lyrics-failure", describe("exception", song, isCurrent(song.songKey))
                    .put("reason", "exception").put("elapsedMs", elapsed));
            lyricsCooldown.put(song.songKey, android.os.SystemClock.elapsedRealtime() + RETRY_COOLDOWN_MS);
            LEDGER.outcome(song.songKey, LyricChainLedger.Outcome.FAILED, "exception", 0);
            scheduleLyricFetchRetry(song, "EXCEPTION");
            return;
        }
        JSObject base = describe(result.attempt, song, isCurrent(song.songKey))
                .put("status", result.status.name()).put("provider", result.source)
                .put("http", result.httpStatus).put("candidates", result.candidateCount)
                .put("score", result.score).put("durationDeltaMs", result.durationDeltaMs)
                .put("elapsedMs", elapsed).put("foreground", activityAlive());
        // Fetch statuses other than these two are not logged here; the failure branches below log
        // them.
        if (result.status == NativeLyricsRepository.Status.CACHE_HIT) PlaybackDiagnostics.note("lyrics-cache-hit", base);
        else if (result.status == NativeLyricsRepository.Status.FETCHED) PlaybackDiagnostics.note("lyrics-fetch", base);
        if (result.hasTimeline()) {
            lyricRetries.cancel(song.songKey); // 拉到歌词即清退避
            lyrics.forgetNegative(song.songKey);
            // bridge 已为 ready 时不覆写
            if ("ready".equals(ColorOsLyricBridge.stateOf(song.songKey))) {
                PlaybackDiagnostics.note("lyrics-published", describe("native", song, isCurrent(song.songKey))
                        .put("wrote", "skipped").put("matched", isCurrent(song.songKey)).put("reason", "already-ready"));
                LEDGER.outcome(song.songKey, LyricChainLedger.Outcome.READY, "bridge", 0);
                return;
            }
            // 按当前变体规则转换歌词 JSON，再交由时间轴权威决定最终版本。
            String json = LyricVariantConverter.convertLyricInfoJson(context, result.json);
            io.github.gartarix.tingyu.playback.LyricTimelineAuthority.Selection selection =
                io.github.gartarix.tingyu.playback.LyricTimelineAuthority.commitNative(unified, song.songKey,
                    json, result.hasTranslation, "native-" + result.source,
                    LyricVariantConverter.currentRule(context).id);
            // When the authority keeps a different stored version, that JSON replaces the native
            // one for the bridge and the session.
            if (selection.ready() && !selection.json.equals(json)) {
                json = selection.json;
                PlaybackDiagnostics.note("lyrics-authority", describe("native", song, isCurrent(song.songKey))
                    .put("reason", "unified-keeps-higher-tier")
                    .put("sourceId", selection.sourceId)
                    .put("lyricsHash", selection.hash));
            }
            // Record the track epoch and the selected timeline in the sync ledger.
            LyricSyncLedger.get().track(song.songKey, RearNativeTrack.epoch());
            LyricSyncLedger.get().unified(song.songKey, selection);
            boolean changed;
            try {
                // The catch treats IllegalArgumentException as an oversized payload. It returns
                // with no ledger outcome and no cooldown. changed is only reported.
                changed = ColorOsLyricBridge.setPending(json, result.hasTranslation, song.songKey);
            } catch (IllegalArgumentException tooLarge) {
                PlaybackDiagnostics.note("lyrics-failure", describe("native", song, isCurrent(song.songKey))
                        .put("reason", "payload-too-large").put("chars", json.length()));
                return;
            }
            // Arguments are the status name, that a lyric exists, whether the song is current, and
            // whether its generation is live. refreshSession decides whether the session is
            // touched.
            SongInfoPublishPolicy.Decision publish = SongInfoPublishPolicy.forLyrics(result.status.name(),
                    true, isCurrent(song.songKey), song.generation == generation.get());
            PlaybackDiagnostics.note("lyrics-built", describe("native", song, isCurrent(song.songKey))
                    .put("chars", json.length()).put("translation", result.hasTranslation)
                    .put("sourceId", "native-" + result.source)
                    .put("variantRule", LyricVariantConverter.currentRule(context).id)
                    .put("changed", changed)
                    .put("reason", publish.reason));
            publishLyrics(song, json, publish.refreshSession);
            // The ledger gets the line count of the final JSON, which may be the authority's
            // version.
            LEDGER.outcome(song.songKey, LyricChainLedger.Outcome.READY, "native-" + result.source, countLines(json));
            return;
        }
        switch (result.status) {
            case NOT_FOUND:
                // The store is read again after the load, so a timeline stored meanwhile is
                // published instead of an empty result.
                io.github.gartarix.tingyu.playback.UnifiedLyricsStore.Record lateMiss =
                    unified.get(song.songKey);
                if (lateMiss != null && lateMiss.hasTimeline()) {
                    lyricRetries.cancel(song.songKey);
                    lyrics.forgetNegative(song.songKey);
                    publishUnified(song, lateMiss);
                    LEDGER.outcome(song.songKey, LyricChainLedger.Outcome.READY, "unified-late", 0);
                    break;
                }
                lyricRetries.cancel(song.songKey);
                // Retries stop and the bridge receives null JSON for this key.
                ColorOsLyricBridge.setPending(null, false, song.songKey);
                PlaybackDiagnostics.note("lyrics-failure", base.put("reason", "none"));
                // 未找到时也发布一次空歌词。
                publishLyrics(song, null, SongInfoPublishPolicy.forLyrics(result.status.name(), false, isCurrent(song.songKey), song.generation == generation.get()).refreshSession);
                LEDGER.outcome(song.songKey, LyricChainLedger.Outcome.NONE, result.source, 0);
                break;
            case RATE_LIMITED:
                // Rate limiting backs off for 300,000 ms (five minutes) and schedules no retry.
                lyricsCooldown.put(song.songKey, android.os.SystemClock.elapsedRealtime() + 300_000);
                PlaybackDiagnostics.note("lyrics-failure", base.put("reason", "rate-limited"));
                LEDGER.outcome(song.songKey, LyricChainLedger.Outcome.FAILED, "rate-limited", 0);
                break;
            case NO_IDENTITY:
                // A missing identity backs off for 600,000 ms (ten minutes) and schedules no
                // retry.
                lyricsCooldown.put(song.songKey, android.os.SystemClock.elapsedRealtime() + 600_000);
                PlaybackDiagnostics.note("lyrics-failure", base.put("reason", "no-identity"));
                LEDGER.outcome(song.songKey, LyricChainLedger.Outcome.FAILED, "no-identity", 0);
                break;
            default:
                // Any other non-timeline status is treated as a network failure: 90-second
                // cooldown plus a policy-driven retry.
                lyricsCooldown.put(song.songKey, android.os.SystemClock.elapsedRealtime() + RETRY_COOLDOWN_MS);
                PlaybackDiagnostics.note("lyrics-failure", base.put("reason", "network"));
                LEDGER.outcome(song.songKey, LyricChainLedger.Outcome.FAILED, result.attempt, 0);
                scheduleLyricFetchRetry(song, "NETWORK");
                break;
        }
    }

    private static int countLines(String lyricJson) {
        // Null or empty input counts as zero lines.
        if (lyricJson == null || lyricJson.isEmpty()) return 0;
        // 按 lyric 字段中的换行计数；解析失败返回 0。
        try {
            org.json.JSONObject raw = new org.json.JSONObject(lyricJson);
            // A missing lyric field reads as an empty string, which still counts as one line. For
            // example, "a\nb\nc" has two newlines and returns 3; unparsable JSON returns 0.
            String lyric = raw.optString("lyric", "");
            int lines = 0;
            for (int i = 0; i < lyric.length(); i++) if (lyric.charAt(i) == '\n') lines++;
            return lines + 1;
        } catch (Exception ignored) {
            return 0;
        }
    }

    // ---- artwork -------------------------------------------------------

    private void submitArtwork(SongInfo song) {
        if (song == null || song.songKey.isEmpty()) return;
        // Binding happens before every gate, so runArtwork's matches check can later detect a
        // newer URL for this key.
        if (!song.artworkUrl.isEmpty()) artwork.bind(song.songKey, song.artworkUrl);
        android.graphics.Bitmap cached = NativeArtworkRepository.get(context).peek(song.songKey);
        // An in-memory bitmap is published at once, regardless of cooldown or in-flight state.
        if (cached != null) {
            PlaybackDiagnostics.note("artwork-cache-hit", describe("memory", song, isCurrent(song.songKey)).put("state", "ready"));
            publishArtwork(song, cached);
            return;
        }
        if (song.artworkUrl.isEmpty()) {
            PlaybackDiagnostics.note("artwork-uri", describe("queue", song, isCurrent(song.songKey)).put("state", "missing"));
            return;
        }
        // Inline data artwork ignores the remote cooldown.
        Long cooldown = song.artworkUrl.startsWith("data:image/") && song.artworkUrl.contains(";base64,") ? null : artworkCooldown.get(song.songKey);
        // A failed remote load blocks retries until the 90-second deadline passes.
        if (cooldown != null && android.os.SystemClock.elapsedRealtime() < cooldown) return;
        if (!artworkInFlight.add(song.songKey)) return;
        // Current-song artwork uses its own lane, so it never waits behind ahead-song artwork.
        java.util.concurrent.ExecutorService executor = isCurrent(song.songKey) ? currentArtworkExecutor : artworkExecutor;
        executor.execute(() -> {
            try {
                runArtwork(song);
            } catch (Throwable t) {
                crash("artwork-task", t);
            } finally {
                artworkInFlight.remove(song.songKey);
            }
        });
    }

    private void runArtwork(SongInfo song) {
        // Dropped silently when the song has left the window since submission.
        if (!isWanted(song.songKey)) return;
        long started = android.os.SystemClock.elapsedRealtime();
        PlaybackDiagnostics.note("artwork-uri", describe("queue", song, isCurrent(song.songKey)).put("state", "has-uri"));
        // An ahead song loads only if its file is already cached or the playlist cache allows
        // network use. Skipping here sets no cooldown.
        if (!isCurrent(song.songKey)
            && artwork.cachedFile(song.artworkUrl) == null
            && !PlaylistResourceCache.get(context).networkAllowed()) return;
        NativeArtworkRepository.Result result = NativeArtworkRepository.get(context)
            .load(song.songKey, song.artworkUrl, isCurrent(song.songKey));
        long elapsed = android.os.SystemClock.elapsedRealtime() - started;
        JSObject base = describe("native", song, isCurrent(song.songKey))
            .put("status", result.status.name()).put("http", result.httpStatus)
            .put("bytes", result.bytes).put("elapsedMs", elapsed)
            .put("foreground", activityAlive());
        // A cache hit falls through to publish with whatever bitmap the result holds;
        // publishArtwork ignores null.
        if (result.status == NativeArtworkRepository.Status.CACHE_HIT) {
            PlaybackDiagnostics.note("artwork-cache-hit", base);
        } else if (result.bitmap != null) {
            PlaybackDiagnostics.note("artwork-fetch", base);
            PlaybackDiagnostics.note("artwork-decoded", base.put("width", result.width).put("height", result.height));
        } else {
            PlaybackDiagnostics.note("artwork-failure", base);
            // A missing URI gets no cooldown, so a later submission that carries a URL is not held
            // back.
            if (result.status != NativeArtworkRepository.Status.MISSING_URI) {
                artworkCooldown.put(song.songKey, android.os.SystemClock.elapsedRealtime() + RETRY_COOLDOWN_MS);
            }
            return;
        }
        // A stale bitmap is discarded when another URL has since been bound to this key.
        if (!artwork.matches(song.songKey, song.artworkUrl)) return;
        publishArtwork(song, result.bitmap);
    }

    private void publishLyrics(SongInfo song, String lyricJson, boolean refreshSession) {
        // Only applies to the live session when the publish policy asks for a refresh.
        boolean refreshed = refreshSession && FoliaPlaybackService.applyNativeLyric(song.songKey, lyricJson);
        // The store record is read only for diagnostics; null gives empty ids and revision -1.
        io.github.gartarix.tingyu.playback.UnifiedLyricsStore.Record record = unified.get(song.songKey);
        PlaybackDiagnostics.note("lyrics-published", describe("native", song, isCurrent(song.songKey))
                .put("wrote", lyricJson == null ? "none" : "timeline")
                .put("matched", isCurrent(song.songKey)).put("applied", refreshed)
                .put("sourceId", record == null ? "" : record.sourceId)
                .put("lyricsHash", record == null ? "" : record.lyricsHash)
                .put("revision", record == null ? -1 : record.revision));
    }

    private void publishUnified(SongInfo song, io.github.gartarix.tingyu.playback.UnifiedLyricsStore.Record record) {
        // Both callers pass a record that has a timeline, and the fields below read it directly.
        String json = record == null ? null : record.json;
        io.github.gartarix.tingyu.playback.LyricTimelineAuthority.Selection selection =
            io.github.gartarix.tingyu.playback.LyricTimelineAuthority.select(record, json,
                record != null && record.hasTranslation);
        LyricSyncLedger.get().track(song.songKey, RearNativeTrack.epoch());
        LyricSyncLedger.get().unified(song.songKey, selection);
        boolean changed;
        try {
            // offsetKnown is passed only on this stored-record path, unlike the native path.
            changed = ColorOsLyricBridge.setPending(record.json, record.hasTranslation,
                    song.songKey, record.offsetKnown);
        } catch (IllegalArgumentException tooLarge) {
            PlaybackDiagnostics.note("lyrics-failure", describe("unified", song, isCurrent(song.songKey))
                    .put("reason", "payload-too-large").put("chars", record.json.length()));
            return;
        }
        // Stored content is reported to the policy as a cache hit.
        SongInfoPublishPolicy.Decision publish = SongInfoPublishPolicy.forLyrics("CACHE_HIT", true,
            isCurrent(song.songKey), song.generation == generation.get());
        PlaybackDiagnostics.note("lyrics-built", describe("unified", song, isCurrent(song.songKey))
            .put("chars", record.json.length()).put("translation", record.hasTranslation)
            .put("sourceId", record.sourceId).put("lyricsHash", record.lyricsHash)
            .put("revision", record.revision).put("variantRule", record.variantRule)
            .put("changed", changed)
            .put("reason", publish.reason));
        publishLyrics(song, record.json, publish.refreshSession);
        LEDGER.outcome(song.songKey, LyricChainLedger.Outcome.READY, record.sourceId, countLines(record.json));
    }

    private void publishArtwork(SongInfo song, android.graphics.Bitmap bitmap) {
        if (bitmap == null) return;
        SongInfoPublishPolicy.Decision publish = SongInfoPublishPolicy.forArtwork(true,
            isCurrent(song.songKey), song.generation == generation.get());
        // Covers stale generations and songs that are no longer current, so the session keeps its
        // artwork.
        if (!publish.refreshSession) {
            PlaybackDiagnostics.note("artwork-published", describe("native", song, false).put("matched", false).put("reason", publish.reason));
            return;
        }
        boolean refreshed = FoliaPlaybackService.applyNativeArtwork(song.songKey, bitmap);
        PlaybackDiagnostics.note("artwork-published", describe("native", song, true)
                .put("matched", true).put("applied", refreshed).put("reason", publish.reason)
                .put("foreground", activityAlive()));
    }

    /**
     * Falls back to the current key, so the playing song is never treated as unwanted, even after
     * refresh adopted it without a rebuild.
     */
    private boolean isWanted(String songKey) { synchronized (wanted) { if (wanted.contains(songKey)) return true; } return isCurrent(songKey); }

    private JSObject describe(String source, SongInfo song, boolean matched) {
        // Both song and mediaItemId are anonymized from the same key; an empty provider is logged
        // as unknown.
        return new JSObject().put("song", PlaybackDiagnostics.anonKey(song.songKey))
            .put("mediaItemId", PlaybackDiagnostics.anonKey(song.songKey))
            .put("source", source).put("provider", song.providerId.isEmpty() ? "unknown" : song.providerId)
            .put("generation", song.generation).put("currentGeneration", generation.get())
            .put("matched", matched).put("activityStopped", !activityAlive());
    }

    private static boolean activityAlive() {
        // Any failure reading the lifecycle snapshot counts as not alive.
        try { return PlaybackLifecycle.snapshot().optBoolean("activityAlive", false); }
        catch (Throwable ignored) { return false; }
    }

    /** ms since the last track-change schedule. -1 means no schedule yet. */
    public long msSinceSchedule() {
        // Zero is the initial value. For example, a schedule at 5,000 ms read at 7,500 ms gives
        // 2,500.
        if (lastScheduledAtElapsed == 0) return -1;
        return android.os.SystemClock.elapsedRealtime() - lastScheduledAtElapsed;
    }
}
