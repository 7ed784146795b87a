/*
 * Connects the Capacitor web layer to native playback, sleep timer, session recovery, playlist
 * resource caching, lyric storage, resolver credentials and the script runtime. Each plugin method
 * reads its arguments from the PluginCall and moves the work to a matching thread: the single
 * audio-cache executor, the resource cache's manifestExecutor, the persistence ioExecutor or the
 * UI thread. It then resolves or rejects the call from that thread. The command method binds the
 * events consumer to whatever NativeAudioEngine instance is current. When that instance changes,
 * it replays the last accepted prepare, so the engine, prepared and lastState fields carry state
 * between calls.
 */
package io.github.gartarix.tingyu.playback;

import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import io.github.gartarix.tingyu.coloros.ColorOsLyricBridge;
import io.github.gartarix.tingyu.lx.LxRuntimeHost;
import io.github.gartarix.tingyu.resolver.ResolverCredentials;
import io.github.gartarix.tingyu.resolver.ResolverRegistry;

import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "TingyuPlayback")
public final class TingyuPlaybackPlugin extends Plugin {
    /**
     * The diagnostics method reports this constant as "testBuild".
     */
    private static final boolean ENABLED = true;
    /**
     * This is the engine instance that the events consumer is currently registered with. The
     * command method swaps it when NativeAudioEngine.get returns a different instance, and
     * handleOnDestroy unregisters from it.
     */
    private NativeAudioEngine engine;
    /**
     * Holds a copy of the data of the last prepare command the engine accepted. It is replayed to
     * a newly bound engine, and it is cleared by detach and resetForTest.
     */
    private JSObject prepared;
    /**
     * Holds the most recent non-spectrum state event. Its position in seconds seeds the replayed
     * prepare in command.
     */
    private JSObject lastState;
    /**
     * The executor has one thread, so begin, append, finish and release tasks run one at a time in
     * submission order. Chunks for a token are therefore written in the order the calls arrived.
     * The field is static, so every plugin instance shares it.
     */
    private static final ExecutorService AUDIO_CACHE_IO = java.util.concurrent.Executors.newSingleThreadExecutor(r -> new Thread(r, "tingyu-audio-cache"));
    /**
     * The staging object is created lazily and shared statically. It is only reached through
     * audioStaging() inside AUDIO_CACHE_IO tasks, so its null check runs on that single thread.
     */
    private static AudioCacheStaging audioStaging;

    /**
     * If the constructor throws an IOException, the field stays null, the calling task rejects,
     * and the next call tries to create the staging again.
     */
    private AudioCacheStaging audioStaging() throws java.io.IOException {
        if (audioStaging == null) {
            audioStaging = new AudioCacheStaging(new java.io.File(getContext().getCacheDir(), "audio-bridge-v1"));
        }
        return audioStaging;
    }

    /**
     * The declared size defaults to 0 when it is missing. The returned token identifies this
     * staging for the later append, finish and release calls. Any failure becomes the same generic
     * rejection.
     */
    @PluginMethod public void audioCacheBegin(PluginCall call) { AUDIO_CACHE_IO.execute(() -> { try { call.resolve(new JSObject().put("token", audioStaging().begin(call.getData().optLong("size")))); } catch (Exception e) { call.reject("Audio cache staging unavailable"); } }); }
    /**
     * The length check runs on the calling thread before anything is queued, so an oversized chunk
     * never reaches the executor. Base64 decoding happens inside the task, so malformed data
     * surfaces as "Audio cache chunk rejected". The offset defaults to 0 when it is missing.
     */
    @PluginMethod public void audioCacheAppend(PluginCall call) { String data = call.getString("data", ""); if (data.length() > 87_384) { call.reject("Audio chunk too large"); return; } AUDIO_CACHE_IO.execute(() -> { try { audioStaging().append(call.getString("token", ""), call.getData().optLong("offset"), Base64.decode(data, Base64.NO_WRAP)); call.resolve(); } catch (Exception e) { call.reject("Audio cache chunk rejected"); } }); }
    @PluginMethod public void audioCacheFinish(PluginCall call) { AUDIO_CACHE_IO.execute(() -> { try { call.resolve(new JSObject().put("uri", Uri.fromFile(audioStaging().finish(call.getString("token", ""))).toString())); } catch (Exception e) { call.reject("Audio cache incomplete"); } }); }
    /**
     * Discards the staging for the given token. A missing token is passed as an empty string.
     */
    @PluginMethod public void audioCacheRelease(PluginCall call) { AUDIO_CACHE_IO.execute(() -> { try { audioStaging().release(call.getString("token", "")); call.resolve(); } catch (Exception e) { call.reject("Audio cache release failed"); } }); }

    /**
     * Spectrum events are excluded from lastState so that a replayed prepare uses a real playback
     * position. The third argument of notifyListeners asks Capacitor to retain the event for
     * listeners added later. It is true only for non-spectrum states whose status is 4.
     */
    private final Consumer<JSObject> events = state -> {
        if (!"spectrum".equals(state.optString("type"))) lastState = state;
        notifyListeners("state", state,
                state.optInt("status") == 4 && !"spectrum".equals(state.optString("type")));
    };

    /**
     * The consumer is kept in a field so the identical instance can be passed to observe and later
     * to unobserve in handleOnDestroy.
     */
    private final Consumer<JSObject> sleepEvents = state ->
            notifyListeners("sleepTimerStateChanged", state);

    /**
     * Initializes test diagnostics, then queues the cache's scheduleNext on manifestExecutor. This
     * orders it with every other resource-cache task submitted by this plugin.
     */
    @Override public void load() {
        PlaybackTestDiagnostics.initialize(getContext());
        PlaylistResourceCache cache = PlaylistResourceCache.get(getContext());
        cache.manifestExecutor.execute(cache::scheduleNext);
    }

    @PluginMethod
    public void compatiblePlayback(PluginCall call) {
        // The task runs on the UI thread because the controller is handed the bridge's WebView.
        // The exception message is forwarded in the rejection.
        getActivity().runOnUiThread(() -> {
            try {
                SleepTimerController owner = SleepTimerController.get(getContext());
                // The observer is attached before the controller answers, so sleep-timer changes
                // triggered by this call reach the web side.
                owner.observe(sleepEvents);
                call.resolve(owner.compatibility(getBridge().getWebView(), call.getData()));
            } catch (Exception error) {
                call.reject("Compatible playback ownership rejected: " + error.getMessage());
            }
        });
    }

    @PluginMethod
    public void startSleepTimer(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                SleepTimerController owner = SleepTimerController.get(getContext());
                owner.observe(sleepEvents);
                // The mode defaults to "deadline" and the duration defaults to 0 ms when missing.
                // An exception from start rejects with its message only.
                call.resolve(owner.start(
                        call.getString("mode", "deadline"),
                        call.getData().optLong("durationMs")));
            } catch (Exception error) {
                call.reject(error.getMessage());
            }
        });
    }

    @PluginMethod
    public void cancelSleepTimer(PluginCall call) {
        // The state returned by cancel, with the reason "cancelled", is resolved directly.
        getActivity().runOnUiThread(() ->
                call.resolve(SleepTimerController.get(getContext()).cancel("cancelled")));
    }

    @PluginMethod
    public void getSleepTimerState(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            SleepTimerController owner = SleepTimerController.get(getContext());
            owner.observe(sleepEvents);
            // check() is called before snapshot(), so the returned snapshot is taken after the
            // controller has run its own check.
            owner.check();
            call.resolve(owner.snapshot());
        });
    }

    @PluginMethod
    public void readPlaybackRecovery(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Live engine state is read on the UI thread. liveTrack is only requested when a live
            // state exists, so both are null together when nothing is playing.
            JSObject live = NativeAudioEngine.peekRecoveryState();
            JSObject liveTrack = live == null ? null : NativeAudioEngine.currentTrackTag();
            // Adds provider identity from the playlist entry matching the live songKey.
            // providerData is parsed as a JSON object, and if parsing fails the field is left out
            // without failing the call.
            if (liveTrack != null) {
                NativePlaylist.Track track = NativePlaylist.get().trackFor(live.optString("songKey"));
                if (track != null) {
                    liveTrack.put("providerId", track.providerId).put("mediaId", track.mediaId);
                    try { if (!track.providerData.isEmpty()) liveTrack.put("providerData", new JSONObject(track.providerData)); } catch (Exception ignored) {}
                }
            }
            PlaybackSessionPersistence persistence = PlaybackSessionPersistence.get(getContext());
            // The stored snapshot is read on the persistence I/O thread. live and liveTrack were
            // captured before the hop and are reused inside the task.
            persistence.ioExecutor.execute(() -> {
            try {
                JSObject value = JSObject.fromJSONObject(persistence.store.read());
                if (live != null) {
                    // liveMode maps SHUFFLE to "shuffle", REPEAT_ONE to "one", and LOOP_ALL or the
                    // loopAll flag to "all", with "off" otherwise. For example, SEQUENCE with
                    // loopAll true gives "all", while SHUFFLE with loopAll true still gives
                    // "shuffle".
                    value.put("live", live)
                            .put("liveTrack", liveTrack)
                            .put("liveLoopAll", NativePlaylist.get().loopAll())
                            .put("liveMode", NativePlaylist.get().mode() == NativePlaylist.Mode.SHUFFLE
                                    ? "shuffle" : NativePlaylist.get().mode() == NativePlaylist.Mode.REPEAT_ONE
                                    ? "one" : NativePlaylist.get().mode() == NativePlaylist.Mode.LOOP_ALL
                                    || NativePlaylist.get().loopAll() ? "all" : "off");
                }
                // Records "live-reused" with the live songKey when the engine is active. Otherwise
                // it records the stored status with an empty key.
                PlaybackSessionPersistence.note(live != null ? "live-reused"
                        : value.optString("status"), live == null ? "" : live.optString("songKey"));
                // A cold restore, meaning no live engine and the stored status "restored", is
                // additionally noted with the snapshot's currentKey.
                if (live == null && "restored".equals(value.optString("status"))) {
                    PlaybackSessionPersistence.note("cold-paused-await-user-resolver",
                            value.optJSONObject("snapshot").optString("currentKey"));
                }
                call.resolve(value);
            } catch (Exception e) { call.reject("Session snapshot unavailable"); }
            });
        });
    }

    @PluginMethod
    public void savePlaybackRecovery(PluginCall call) {
        PlaybackSessionPersistence persistence = PlaybackSessionPersistence.get(getContext());
        // The snapshot is taken from the call before the UI-thread hop and may be null. When it is
        // null, the enrichment below is skipped.
        JSONObject snapshot = call.getObject("snapshot");
        getActivity().runOnUiThread(() -> {
            JSObject live = NativeAudioEngine.peekRecoveryState();
            // The engine's position overrides the snapshot only when the engine is playing the
            // snapshot's currentKey. Seconds become rounded milliseconds, so 12.3456 s is stored
            // as 12346.
            if (snapshot != null && live != null && live.optString("songKey").equals(snapshot.optString("currentKey"))) {
                try {
                    snapshot.put("positionMs", Math.round(live.optDouble("position") * 1000))
                            .put("capturedAt", System.currentTimeMillis());
                    NativePlaylist.Mode mode = NativePlaylist.get().mode();
                    // Unlike liveMode in readPlaybackRecovery, loopAll only matters here in
                    // shuffle. SHUFFLE with loopAll gives mode "shuffle" and loopMode "all".
                    // REPEAT_ONE gives "one" for both fields, because loopMode copies the mode
                    // just written.
                    snapshot.put("mode", mode == NativePlaylist.Mode.SHUFFLE ? "shuffle"
                            : mode == NativePlaylist.Mode.REPEAT_ONE ? "one" : mode == NativePlaylist.Mode.LOOP_ALL ? "all" : "off");
                    snapshot.put("loopMode", mode == NativePlaylist.Mode.SHUFFLE ? NativePlaylist.get().loopAll() ? "all" : "off"
                            : snapshot.optString("mode"));
                } catch (Exception ignored) {}
            }
            persistence.ioExecutor.execute(() -> {
            try {
                String activeKey = NativeAudioEngine.currentKey();
                // The revision from the call defaults to 0 when absent. The revision returned by
                // the store is resolved back to the caller.
                long revision = persistence.store.save(snapshot, call.getData().optLong("revision"), activeKey);
                PlaybackSessionPersistence.note("queue-saved", snapshot.optString("currentKey"));
                call.resolve(new JSObject().put("revision", revision));
            } catch (Exception e) {
                // The note name carries the exception message, so different save failures are
                // recorded under different names.
                PlaybackSessionPersistence.note("save-rejected-" + e.getMessage(), "");
                call.reject("Session snapshot rejected");
            }
            });
        });
    }

    @PluginMethod
    public void checkpointPlaybackRecovery(PluginCall call) {
        // While the engine is active, the call resolves without writing anything. The same check
        // repeats on the I/O thread because the engine can become active while the task waits in
        // the queue.
        if (NativeAudioEngine.isActive()) { call.resolve(); return; }
        PlaybackSessionPersistence persistence = PlaybackSessionPersistence.get(getContext());
        persistence.ioExecutor.execute(() -> {
        try {
            // The song key defaults to "", the position to 0 and the mode to "off". The two
            // boolean arguments are fixed as true and false for every checkpoint.
            if (!NativeAudioEngine.isActive()) persistence.store.checkpoint(
                    call.getString("songKey", ""), call.getData().optLong("positionMs"), true,
                    call.getString("mode", "off"), false);
            call.resolve();
        } catch (Exception e) { PlaybackSessionPersistence.note("save-failed", ""); call.reject("Session checkpoint failed"); }
        });
    }

    @PluginMethod
    public void resourceSnapshot(PluginCall call) {
        PlaylistResourceCache cache = PlaylistResourceCache.get(getContext());
        cache.manifestExecutor.execute(() -> {
        try {
            String playlistId = call.getString("playlistId", "");
            // Playlist ids must be 1 to 100 characters. Anything else throws, and the rejection
            // reports only the exception's simple class name.
            if (playlistId.isEmpty() || playlistId.length() > 100) throw new IllegalArgumentException("snapshot identity");
            // Runs on manifestExecutor, so successive snapshot calls, such as a begin call
            // followed by several offset chunks, are applied in submission order.
            if (Boolean.TRUE.equals(call.getBoolean("begin"))) cache.begin(playlistId);
            JSArray tracks = call.getArray("tracks");
            // Tracks are appended at the given offset, which defaults to 0. The finish flag
            // travels with the chunk.
            if (tracks != null) cache.append(playlistId, tracks,
                    call.getInt("offset", 0), Boolean.TRUE.equals(call.getBoolean("finish")));
            cache.expected(playlistId, call.getInt("total", 0));
            cache.descriptor(playlistId, call.getObject("descriptor"));
            // getBoolean returns null when the key is absent. Checking for null first means an
            // omitted flag leaves the cache's value untouched, whereas an explicit false sets it.
            if (call.getBoolean("catalogComplete") != null) {
                cache.catalogComplete(playlistId, Boolean.TRUE.equals(call.getBoolean("catalogComplete")));
            }
            // Only the finishing call moves the current song to the front of the cache's work. The
            // key defaults to "".
            if (Boolean.TRUE.equals(call.getBoolean("finish"))) cache.prioritizeKey(call.getString("currentKey", ""));
            call.resolve();
        } catch (Exception e) {
            call.reject("Resource snapshot rejected: " + e.getClass().getSimpleName());
        }
        });
    }

    @PluginMethod
    public void resourceCache(PluginCall call) {
        PlaylistResourceCache cache = PlaylistResourceCache.get(getContext());
        cache.manifestExecutor.execute(() -> {
        try {
            // Actions are compared one after another. An unknown or missing action changes nothing
            // and still returns the status.
            if ("configure".equals(call.getString("action"))) cache.configure(
                    Boolean.TRUE.equals(call.getBoolean("enabled")),
                    Boolean.TRUE.equals(call.getBoolean("wifiOnly")));
            // Resume and retry share one path. The boolean passed is true only for "retry".
            if ("resume".equals(call.getString("action")) || "retry".equals(call.getString("action"))) {
                cache.resume("retry".equals(call.getString("action")));
            }
            if ("clear".equals(call.getString("action"))) cache.clearDownloadable();
            // containsCurrent is true when the cache holds metadata for the given current key.
            JSObject status = cache.status()
                    .put("containsCurrent", cache.metadata(call.getString("currentKey", "")) != null);
            call.resolve(status);
        } catch (Exception e) { call.reject("Resource cache unavailable"); }
        });
    }

    @PluginMethod
    public void cacheSongLyrics(PluginCall call) {
        PlaylistResourceCache cache = PlaylistResourceCache.get(getContext());
        cache.manifestExecutor.execute(() -> {
        try {
            String lyrics = call.getString("lyricInfo", "");
            // Rejects an empty timeline or one longer than 200,000 characters. The return only
            // leaves this queued task.
            if (lyrics.isEmpty() || lyrics.length() > 200_000) { call.reject("Invalid timeline"); return; }
            UnifiedLyricsStore store = UnifiedLyricsStore.get(getContext());
            String song = call.getString("songKey", "");
            UnifiedLyricsStore.Record current = store.get(song);
            // A stored record can block the incoming one only when the incoming call is not a user
            // choice and the stored record has a timeline. A user choice therefore always
            // overwrites.
            boolean candidate = !Boolean.TRUE.equals(call.getBoolean("userChoice"))
                    && current != null && current.hasTimeline();
            // The stored record is kept if it was a user choice, or if it was confirmed by "stage"
            // and the incoming source is not "confirmed-match". For example, a stage-confirmed
            // record survives a "platform-cache" update but is replaced by a "confirmed-match"
            // one.
            boolean platformOverride = candidate && (current.userChoice
                    || "stage".equals(current.confirmedBy)
                            && !"confirmed-match".equals(call.getString("source")));
            if (platformOverride) {
                // Even when the record is kept, a non-user record without a render model receives
                // the incoming render model, but only when equivalentTimeline finds the lyrics
                // identical.
                if (!current.userChoice && current.renderModel == null
                        && equivalentTimeline(current.json, lyrics)) {
                    store.attachRenderModel(song, current.json, call.getString("renderModel"));
                }
                call.resolve(); return;
            }
            // The source defaults to "platform-cache". confirmedBy becomes "stage" only for
            // "confirmed-match" sources and "platform" otherwise. The current conversion rule id
            // is stored with the record.
            store.put(song, "ok", lyrics,
                    Boolean.TRUE.equals(call.getBoolean("hasTranslation")),
                    Boolean.TRUE.equals(call.getBoolean("hasWordByWord")),
                    call.getString("source", "platform-cache"),
                    "confirmed-match".equals(call.getString("source")) ? "stage" : "platform",
                    Boolean.TRUE.equals(call.getBoolean("userChoice")),
                    LyricVariantConverter.currentRule(getContext()).id);
            store.attachRenderModel(song, lyrics, call.getString("renderModel"));
            // The record is read back after writing. It is pushed to the system lyric bridge only
            // if it has a timeline and SongInfoLoader reports this song as current.
            UnifiedLyricsStore.Record stored = store.get(song);
            SongInfoLoader info = SongInfoLoader.get();
            if (stored != null && stored.hasTimeline() && info != null && info.isCurrent(song)) {
                ColorOsLyricBridge.setPending(stored.json, stored.hasTranslation,
                        song, stored.offsetKnown);
                ColorOsLyricBridge.requestRefresh(getContext());
            }
            // resourceReady fires for every stored timeline, whether or not the bridge was
            // refreshed.
            notifyListeners("resourceReady", new JSObject().put("songKey", song));
            call.resolve();
        } catch (Exception e) { call.reject("Resource timeline cache unavailable"); }
        });
    }

    /**
     * Two timelines count as the same when their lyric, rawLyric and translationLyric strings
     * match. optString turns a missing key into "", so two records that both lack a translation
     * still match. Unparsable JSON counts as different.
     */
    private static boolean equivalentTimeline(String left, String right) {
        try {
            JSONObject leftJson = new JSONObject(left), rightJson = new JSONObject(right);
            for (String key : new String[]{"lyric", "rawLyric", "translationLyric"}) {
                if (!leftJson.optString(key).equals(rightJson.optString(key))) return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @PluginMethod
    public void resourceCandidates(PluginCall call) {
        PlaylistResourceCache cache = PlaylistResourceCache.get(getContext());
        cache.manifestExecutor.execute(() -> {
        try {
            // Runs on manifestExecutor, so the candidates reflect every snapshot and result task
            // queued before this one.
            call.resolve(cache.platformCandidates());
        } catch (Exception e) { call.reject("Resource candidates unavailable"); }
        });
    }

    @PluginMethod
    public void resourcePlatformResult(PluginCall call) {
        PlaylistResourceCache cache = PlaylistResourceCache.get(getContext());
        cache.manifestExecutor.execute(() -> {
        try {
            // The playlist id defaults to the cache's own id, so a call without one is always
            // applied. A result for another playlist is dropped, but the call still resolves.
            if (call.getString("playlistId", cache.playlistId()).equals(cache.playlistId())) {
                cache.platformResult(call.getString("songKey", ""),
                        Boolean.TRUE.equals(call.getBoolean("success")));
            }
            call.resolve();
        } catch (Exception e) { call.reject("Resource result unavailable"); }
        });
    }

    @PluginMethod
    public void readSongResources(PluginCall call) {
        // Shares manifestExecutor with cacheSongLyrics, so a read queued after a lyric write sees
        // that write. Lyrics are returned only when the record has a timeline and a known offset.
        // Otherwise the result holds only songKey and metadata.
        PlaylistResourceCache.get(getContext()).manifestExecutor.execute(() -> {
        String song = call.getString("songKey", "");
        UnifiedLyricsStore.Record record = UnifiedLyricsStore.get(getContext()).get(song);
        JSObject result = new JSObject().put("songKey", song);
        if (record != null && record.hasTimeline() && record.offsetKnown) {
            result.put("lyricInfo", record.json)
                    .put("hasWordByWord", record.hasWordByWord)
                    .put("renderModel", record.renderModel)
                    .put("confirmedBy", record.confirmedBy)
                    .put("version", record.lyricsHash + "@" + record.revision)
                    .put("source", record.sourceId)
                    .put("userChoice", record.userChoice);
        }
        // The diagnostic note stores an anonymized key, whether lyrics were returned, and a
        // lyricsHash@revision version, which is empty when no record exists.
        PlaybackDiagnostics.note("resource-read", new JSObject()
                .put("song", PlaybackDiagnostics.anonKey(song))
                .put("consumer", "front")
                .put("hit", result.has("lyricInfo"))
                .put("version", record == null ? ""
                        : record.lyricsHash + "@" + record.revision));
        // Metadata is attached whether or not lyrics were found.
        result.put("metadata", PlaylistResourceCache.get(getContext()).metadata(song));
        call.resolve(result);
        });
    }

    @PluginMethod
    public void diagnostics(PluginCall call) {
        // Static build and device facts are collected first. A failure while taking the player
        // snapshot is recorded and returned as a redacted snapshotError instead of rejecting the
        // whole call.
        getActivity().runOnUiThread(() -> {
            JSObject result = new JSObject()
                    .put("testBuild", ENABLED)
                    .put("packageName", getContext().getPackageName())
                    .put("sdk", Build.VERSION.SDK_INT)
                    .put("manufacturer", Build.MANUFACTURER)
                    .put("model", Build.MODEL)
                    .put("appVersion", "1.5.16")
                    .put("engineVersion", "media3-1.11.1")
                    .put("events", PlaybackTestDiagnostics.snapshot())
                    .put("lyricSync", LyricSyncLedger.get().describe(
                            android.os.SystemClock.elapsedRealtime()));
            try {
                JSObject snapshot = NativeAudioEngine.diagnosticSnapshot();
                if (snapshot != null) result.put("player", snapshot);
            } catch (Exception error) {
                PlaybackTestDiagnostics.error("diagnostics-error", error);
                result.put("snapshotError", PlaybackTestDiagnostics.redact(error.toString()));
            }
            call.resolve(result);
        });
    }

    @PluginMethod
    public void resetForTest(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                PlaybackTestDiagnostics.note("reset-start", new JSObject());
                // Releases the engine and clears every field that command and the events consumer
                // use. The next command then binds afresh without replaying a prepare.
                NativeAudioEngine.releaseIfPresent(); engine = null; prepared = null;
                // removeAllListeners drops every web-side listener registered on this plugin,
                // including state and sleep-timer listeners.
                lastState = null; removeAllListeners();
                PlaybackTestDiagnostics.note("reset-complete", new JSObject());
                call.resolve(new JSObject().put("stopped", true));
            } catch (Exception error) {
                PlaybackTestDiagnostics.error("reset-error", error);
                call.reject("停止原生播放器失败");
            }
        });
    }

    @PluginMethod
    public void probe(PluginCall call) {
        // Answers with constant values without touching the engine.
        call.resolve(new JSObject().put("supported", true).put("engine", "media3-1.11.1"));
    }

    @PluginMethod
    public void playbackDiagnostics(PluginCall call) {
        try {
            // Diagnostics are initialized before reading, so the snapshot calls have a context
            // even if nothing else initialized them earlier. This runs on the calling thread.
            PlaybackDiagnostics.initialize(getContext());
            call.resolve(new JSObject()
                    .put("events", PlaybackDiagnostics.snapshot())
                    .put("critical", PlaybackDiagnostics.snapshotCritical())
                    .put("routine", PlaybackDiagnostics.snapshotRoutine())
                    .put("lifecycle", PlaybackLifecycle.snapshot())
                    .put("lyricSync", LyricSyncLedger.get().describe(
                            android.os.SystemClock.elapsedRealtime()))
                    .put("lxSource", LxRuntimeHost.INSTANCE.snapshot())
                    .put("epoch", PlaybackDiagnostics.epoch())
                    .put("resourceCache", PlaylistResourceCache.get(getContext()).status()));
        } catch (Exception error) {
            call.reject("读取播放诊断失败：" + error.getClass().getSimpleName());
        }
    }

    @PluginMethod
    public void clearPlaybackDiagnostics(PluginCall call) {
        try {
            PlaybackDiagnostics.clear();
            call.resolve();
        } catch (Exception error) {
            call.reject("清除播放诊断失败：" + error.getClass().getSimpleName());
        }
    }

    @PluginMethod
    public void setNativePlaylist(PluginCall call) {
        try {
            NativePlaylist.Mode mode = parseMode(call.getString("mode"));
            // Passing the raw value through String.valueOf and parseBoolean accepts a boolean true
            // or any casing of the string "true". A missing key yields the string "null", which
            // parses as false.
            boolean loopAll = Boolean.parseBoolean(String.valueOf(call.getData().opt("loopAll")));
            String quality = call.getString("quality", "");
            JSONArray source = call.getArray("tracks");
            java.util.List<NativePlaylist.Track> tracks = new java.util.ArrayList<>();
            if (source != null) {
                for (int index = 0; index < source.length(); index++) {
                    // trackOf returns null for entries that are missing or lack a songKey, and
                    // those entries are skipped without affecting the others.
                    NativePlaylist.Track track = trackOf(source.optJSONObject(index));
                    if (track != null) tracks.add(track);
                }
            }
            // This is the optional previous track handed to replace. It is null when it is absent
            // or has no songKey.
            NativePlaylist.Track preserved = trackOf(call.getData().optJSONObject("previous"));
            // An empty quality string leaves the stored preference unchanged.
            if (!quality.isEmpty()) QualityPreference.set(quality);
            long generation = NativePlaylist.get().replace(tracks, mode, loopAll,
                    android.os.SystemClock.elapsedRealtime(), "webview", preserved);
            PlaybackDiagnostics.note("playlist-sync", new JSObject()
                    .put("size", tracks.size())
                    .put("mode", mode.name().toLowerCase(java.util.Locale.US))
                    .put("loopAll", loopAll)
                    .put("generation", generation)
                    .put("lxTracks", count(tracks, SourceRouting.Kind.LX))
                    .put("originalTracks", count(tracks, SourceRouting.Kind.ORIGINAL))
                    .put("unmarkedTracks", count(tracks, SourceRouting.Kind.UNKNOWN)));
            PlaybackSessionPersistence persistence = PlaybackSessionPersistence.get(getContext());
            // Persistence receives only the ordered song keys and the raw mode string, which
            // defaults to "off". For example, "loop" is stored as "loop" even though the playlist
            // itself uses LOOP_ALL.
            JSONArray order = new JSONArray();
            for (NativePlaylist.Track next : tracks) order.put(next.songKey);
            String mirroredMode = call.getString("mode", "off");
            // The active key is read on this thread before the I/O hop, so the saved order is
            // paired with the key that was playing at sync time.
            String activeKey = NativeAudioEngine.currentKey();
            persistence.ioExecutor.execute(() -> {
                try {
                    persistence.store.nativeOrder(order, mirroredMode,
                            call.getData().optBoolean("loopAll"), activeKey);
                } catch (Exception e) {
                    PlaybackSessionPersistence.note("save-failed", "");
                }
            });
            // The call resolves before the prefetch runs. prefetchAfterPlaylistSync catches every
            // Throwable, so a prefetch failure cannot turn into a rejection.
            call.resolve(new JSObject().put("generation", generation).put("size", tracks.size()));
            prefetchAfterPlaylistSync(tracks);
        } catch (Exception error) {
            call.reject("同步逻辑歌单失败：" + error.getClass().getSimpleName());
        }
    }

    /**
     * Text fields default to "". providerData is accepted either as a JSON object, stored as its
     * serialized text, or as a plain string.
     */
    private static NativePlaylist.Track trackOf(JSONObject source) {
        if (source == null) return null;
        String songKey = source.optString("songKey", "");
        if (songKey.isEmpty()) return null;
        String providerId = source.optString("providerId", "");
        String sourceId = source.optString("sourceId", "");
        return new NativePlaylist.Track(songKey, providerId,
                source.optString("mediaId", ""), source.optString("title", ""),
                source.optString("artist", ""), source.optString("album", ""), PlaylistDuration.read(source), source.optString("artwork", ""),
                source.opt("providerData") instanceof JSONObject
                        ? source.optJSONObject("providerData").toString()
                        : source.optString("providerData", ""),
                sourceId);
    }

    /**
     * The current song is the playlist entry for the engine's current key, or the first synced
     * track if there is none. The loop then collects up to two distinct following songs. For
     * example, with synced tracks A, B and C and current A, lookahead 1 gives B and 2 gives C, so
     * B and C are refreshed.
     */
    private static void prefetchAfterPlaylistSync(java.util.List<NativePlaylist.Track> synced) {
        try {
            if (synced == null || synced.isEmpty()) return;
            SongInfoLoader loader = SongInfoLoader.get();
            if (loader == null) return;
            NativePlaylist playlist = NativePlaylist.get();
            String currentKey = NativeAudioEngine.currentKey();
            SongInfo current = currentKey == null || currentKey.isEmpty()
                    ? null : SongInfo.fromTrack(playlist.trackFor(currentKey), loader.generation());
            if (current == null) current = SongInfo.fromTrack(synced.get(0), loader.generation());
            if (current == null) return;
            java.util.List<SongInfo> upcoming = new java.util.ArrayList<>();
            // The delta is bounded by the synced list size, so the loop ends even if lookahead
            // keeps returning the current song or repeats. It stops early at the first null.
            for (int delta = 1; upcoming.size() < 2 && delta <= synced.size(); delta++) {
                NativePlaylist.Track next = playlist.lookahead(current.songKey, delta);
                if (next == null) break;
                SongInfo info = SongInfo.fromTrack(next, loader.generation());
                if (info == null || info.songKey.equals(current.songKey)) continue;
                boolean duplicate = false;
                for (SongInfo existing : upcoming) if (existing.songKey.equals(info.songKey)) duplicate = true;
                if (!duplicate) upcoming.add(info);
            }
            loader.refresh(current, upcoming);
            PlaybackDiagnostics.note("songinfo-prefetch", new JSObject()
                    .put("current", PlaybackDiagnostics.anonKey(current.songKey))
                    .put("upcoming", upcoming.size()));
        } catch (Throwable error) {
            PlaybackDiagnostics.note("songinfo-failure", new JSObject()
                    .put("source", "playlist-prefetch").put("error", error.getClass().getSimpleName()));
        }
    }

    /**
     * Counts the tracks whose sourceId maps to the given routing kind. Null entries are ignored.
     */
    private static int count(java.util.List<NativePlaylist.Track> tracks, SourceRouting.Kind kind) {
        int result = 0;
        for (NativePlaylist.Track track : tracks) {
            if (track != null && SourceRouting.kindOf(track.sourceId) == kind) result++;
        }
        return result;
    }

    @PluginMethod
    public void setNativePlaylistMode(PluginCall call) {
        try {
            NativePlaylist.Mode mode = parseMode(call.getString("mode"));
            // Uses the same loose boolean parsing as setNativePlaylist. A missing loopAll means
            // false.
            boolean loopAll = Boolean.parseBoolean(String.valueOf(call.getData().opt("loopAll")));
            long generation = NativePlaylist.get().setMode(mode, loopAll);
            PlaybackSessionPersistence persistence = PlaybackSessionPersistence.get(getContext());
            String mirroredMode = call.getString("mode", "off");
            persistence.ioExecutor.execute(() -> {
                try {
                    // The raw mode string, defaulting to "off", is mirrored into persistence
                    // rather than the parsed enum.
                    persistence.store.mode(mirroredMode, call.getData().optBoolean("loopAll"));
                } catch (Exception e) {
                    PlaybackSessionPersistence.note("save-failed", "");
                }
            });
            // The live position is read on the UI thread and recorded with the reason "mode". The
            // call may resolve before this task runs.
            getActivity().runOnUiThread(() -> {
                JSObject live = NativeAudioEngine.peekRecoveryState();
                // Seconds are converted to rounded milliseconds, so 4.2 s becomes 4200.
                if (live != null) persistence.observe(live.optString("songKey"),
                        Math.round(live.optDouble("position") * 1000),
                        live.optBoolean("paused"), "mode");
            });
            call.resolve(new JSObject().put("generation", generation));
        } catch (Exception error) {
            call.reject("设置播放模式失败：" + error.getClass().getSimpleName());
        }
    }

    @PluginMethod
    public void setResolverCredentials(PluginCall call) {
        try {
            String providerId = call.getString("providerId");
            JSONObject values = call.getObject("values");
            if (providerId == null || providerId.isEmpty()) {
                call.reject("缺少 providerId");
                return;
            }
            java.util.Map<String, String> credentials = new java.util.HashMap<>();
            if (values != null) {
                java.util.Iterator<String> keys = values.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Every value is stringified, so numbers and booleans become their text form.
                    credentials.put(key, String.valueOf(values.opt(key)));
                }
            }
            ResolverCredentials.configure(providerId, credentials);
            ResolverRegistry.get().refresh();
            // Only the provider and the key names are recorded, joined with "|". The credential
            // values themselves are not recorded.
            PlaybackDiagnostics.note("resolver-credentials", new JSObject()
                    .put("provider", providerId)
                    .put("keys", String.join("|", credentials.keySet()))
                    .put("empty", credentials.isEmpty()));
            // configured is true only when at least one key was supplied. An empty map is still
            // passed to configure, and the registry is still refreshed.
            call.resolve(new JSObject().put("configured", !credentials.isEmpty()));
        } catch (Exception error) {
            call.reject("配置解析器凭据失败：" + error.getClass().getSimpleName());
        }
    }

    @PluginMethod
    public void setLxScript(PluginCall call) {
        try {
            LxRuntimeHost.INSTANCE.attach(getContext().getApplicationContext());
            JSONObject data = call.getData();
            // When a key is absent, opt returns null and String.valueOf yields "null". Only the
            // script text is mapped back to "". The metadata fields are passed as produced.
            String script = data == null ? "" : String.valueOf(data.opt("code"));
            boolean installed = LxRuntimeHost.INSTANCE.install(
                    data == null ? "" : String.valueOf(data.opt("id")),
                    data == null ? "" : String.valueOf(data.opt("name")),
                    data == null ? "" : String.valueOf(data.opt("version")),
                    data == null ? "" : String.valueOf(data.opt("description")),
                    data == null ? "" : String.valueOf(data.opt("author")),
                    data == null ? "" : String.valueOf(data.opt("homepage")),
                    "null".equals(script) ? "" : script);
            // Budgets are reset before the warm-up thread starts, so the freshly installed script
            // runs with fresh budgets.
            BackgroundContinuation.get().resetBudgets();
            // Warm-up runs on its own thread, so the call resolves immediately with warming equal
            // to installed. The warm-up outcome only reaches the lx-script-sync diagnostic note.
            Thread warmup = new Thread(() -> {
                boolean ready = LxRuntimeHost.INSTANCE.warmUp();
                JSONObject snapshot = LxRuntimeHost.INSTANCE.snapshot();
                PlaybackDiagnostics.note("lx-script-sync", new JSObject()
                        .put("installed", installed).put("started", ready)
                        .put("sources", snapshot.optString("sources", ""))
                        .put("version", snapshot.optString("version", ""))
                        .put("bytes", script.length()));
            }, "tingyu-lx-warmup");
            warmup.setDaemon(true);
            warmup.start();
            call.resolve(new JSObject().put("installed", installed).put("warming", installed));
        } catch (Exception error) {
            call.reject("安装音源脚本失败：" + error.getClass().getSimpleName());
        }
    }

    @PluginMethod
    public void lxSourceStatus(PluginCall call) {
        try {
            // The runtime is attached to the application context before the snapshot is read.
            LxRuntimeHost.INSTANCE.attach(getContext().getApplicationContext());
            call.resolve(new JSObject().put("engine", LxRuntimeHost.INSTANCE.snapshot()));
        } catch (Exception error) {
            call.reject("读取音源状态失败：" + error.getClass().getSimpleName());
        }
    }

    private static NativePlaylist.Mode parseMode(String value) {
        // Only "loop", "one" and "shuffle" are recognized. null and any other string, including
        // "off" and "all", fall back to SEQUENCE.
        if (value == null) return NativePlaylist.Mode.SEQUENCE;
        switch (value) {
            case "loop": return NativePlaylist.Mode.LOOP_ALL;
            case "one": return NativePlaylist.Mode.REPEAT_ONE;
            case "shuffle": return NativePlaylist.Mode.SHUFFLE;
            default: return NativePlaylist.Mode.SEQUENCE;
        }
    }

    @PluginMethod
    public void command(PluginCall call) {
        // Every engine command runs on the UI thread. That is also where engine, prepared and
        // lastState are read and replaced.
        getActivity().runOnUiThread(() -> {
            try {
                PlaybackTestDiagnostics.note("command", new JSObject()
                        .put("action", call.getString("action"))
                        .put("sequence", call.getData().optLong("sequence")));
                NativeAudioEngine next = NativeAudioEngine.get(getContext());
                // When NativeAudioEngine.get hands back a new instance, the events listener moves
                // from the old instance to the new one, so state events keep flowing to the web
                // side.
                if (next != engine) {
                    if (engine != null) engine.unlisten(events);
                    boolean rebound = engine != null;
                    engine = next; next.listen(events);
                    // The prepare is replayed only on a rebind, not on the first binding. It also
                    // requires a stored prepare, an incoming action other than prepare, and an id
                    // matching the prepared one, so the new engine resumes the same song before
                    // the incoming command runs.
                    if (rebound && prepared != null && !"prepare".equals(call.getString("action"))
                            && prepared.optString("id").equals(call.getString("id"))) {
                        JSObject recovered = JSObject.fromJSONObject(prepared);
                        recovered.put("sequence", call.getData().optLong("sequence"));
                        // lastState's position in seconds is clamped at 0 and scaled to
                        // milliseconds. For example, 83.5 gives 83500.0, and without a lastState
                        // the position is 0.
                        recovered.put("position", lastState == null ? 0 : Math.max(0, lastState.optDouble("position")) * 1000);
                        engine.command(recovered);
                    }
                }
                JSObject result = engine.command(call.getData());
                // Only an accepted prepare replaces the stored one, so a rejected prepare keeps
                // the previous song available for replay.
                if (result.optBoolean("accepted") && "prepare".equals(call.getString("action")))
                    prepared = JSObject.fromJSONObject(call.getData());
                if ("detach".equals(call.getString("action"))) {
                    prepared = null; lastState = null;
                }
                call.resolve(result);
            } catch (Exception | LinkageError error) {
                PlaybackTestDiagnostics.error("command-error", error);
                call.reject("原生播放命令失败：" + error.getClass().getSimpleName());
            }
        });
    }

    @Override protected void handleOnDestroy() {
        // Detaches the same sleepEvents instance that was observed and tells the controller that
        // this WebView is gone. It stops listening to the engine before the superclass teardown.
        SleepTimerController owner = SleepTimerController.get(getContext());
        owner.unobserve(sleepEvents);
        owner.compatibilityDestroyed(getBridge().getWebView());
        if (engine != null) engine.unlisten(events);
        super.handleOnDestroy();
    }
}
