/*
 * Process-wide singleton that merges the native engine snapshot, JS bridge frames, catalog data
 * and lyric-store updates into StateFlows for player state, bound flag, artwork, queue and tools.
 * Host and store notifications and incoming frames go through scheduleRefresh, which runs resolve
 * then publish on the main thread. publish starts lyric and artwork loads on single-thread
 * executors when key, epoch or artwork change. Their results are posted back to main and applied
 * only if their request token and the published key still match. Queue and tools snapshots replace
 * state unless their version is lower. start must be called before host and store notifications
 * arrive.
 */
package io.github.gartarix.tingyu.minimal

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import io.github.gartarix.tingyu.RearHostUpdates
import io.github.gartarix.tingyu.RearNativeLyricLines
import io.github.gartarix.tingyu.RearNativeTrack
import io.github.gartarix.tingyu.playback.NativeArtworkRepository
import io.github.gartarix.tingyu.playback.NativePlaylist
import io.github.gartarix.tingyu.playback.UnifiedLyricsStore
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

class MinimalPlayerRuntime private constructor(
    private val appContext: Context,
) {
    /**
     * Refreshes, lyric and artwork results, and lyric retries are all posted to this main-thread
     * handler.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single daemon thread, so lyric reads run one at a time in submission order.
     */
    private val lyricsIo: ExecutorService =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "minimal-player-lyrics").apply { isDaemon = true }
        }
    private val artworkIo: ExecutorService =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "minimal-player-artwork").apply { isDaemon = true }
        }

    private val store = UnifiedLyricsStore.get(appContext)
    /**
     * Shared counter that stamps each publication from resolve, applyLyrics and clearBridge with a
     * strictly increasing revision.
     */
    private val revisionCounter = AtomicInteger(0)
    private val _state = MutableStateFlow(MinimalPlayerState())
    val state: StateFlow<MinimalPlayerState> = _state.asStateFlow()
    private val _bound = MutableStateFlow(false)
    val bound: StateFlow<Boolean> = _bound.asStateFlow()
    private val _artwork = MutableStateFlow(MinimalArtwork())
    val artwork: StateFlow<MinimalArtwork> = _artwork.asStateFlow()
    private val _queue = MutableStateFlow(MinimalQueue())
    val queue: StateFlow<MinimalQueue> = _queue.asStateFlow()
    private val _tools = MutableStateFlow(MinimalTools())
    val tools: StateFlow<MinimalTools> = _tools.asStateFlow()

    /** Apply a queue snapshot. Unparseable rejected; lower version dropped; equal re-applied. */
    fun onQueueSnapshot(json: JSONObject): Boolean {
        val snap = MinimalQueue.parse(json)
        if (snap == null) {
            Log.w("TingyuQueue", "snapshot rejected: unparseable")
            return false
        }
        val cur = _queue.value
        if (snap.version < cur.version) {
            Log.d("TingyuQueue", "snapshot stale v=${snap.version} < ${cur.version}")
            return true // stale but delivered; not an error
        }
        _queue.value = snap
        Log.d("TingyuQueue", "snapshot v=${snap.version} n=${snap.total} current=${snap.currentIndex}")
        return true
    }

    /** Reset the queue to its empty state. */
    fun clearQueue() { _queue.value = MinimalQueue() }

    /** Current-track correction applied to the existing snapshot. */
    fun onQueueCurrent(json: JSONObject) {
        val q = _queue.value
        if (q.items.isEmpty()) return // nothing to correct without a snapshot
        // A missing v counts as the current version, so unversioned corrections are applied.
        val v = json.optLong("v", q.version)
        if (v < q.version) return
        val key = json.optString("k", "")
        val index = json.optInt("i", -1)
        // Unknown mode strings become null and keep the snapshot's existing mode.
        val mode = json.optString("mode", "").takeIf { it in setOf("off", "all", "one", "shuffle") }
        // validate the hinted index against the items row, then fall back to the first key match.
        val fixedIndex = when {
            // If hint i=3 holds a different key, the search by k runs instead. If nothing matches,
            // currentIndex is -1 while currentKey still takes k.
            index in q.items.indices && q.items[index].songKey == key -> index
            key.isNotEmpty() -> q.items.indexOfFirst { it.songKey == key }
            else -> -1
        }
        _queue.value = q.copy(
            currentIndex = fixedIndex,
            currentKey = key,
            mode = mode ?: q.mode,
        )
    }

    /** Apply a tools snapshot; same version rule as the playback queue. */
    fun onToolsSnapshot(json: JSONObject): Boolean {
        val snap = MinimalTools.parse(json)
        if (snap == null) {
            Log.w("TingyuTools", "tools snapshot rejected: unparseable")
            return false
        }
        val cur = _tools.value
        if (snap.version < cur.version) {
            Log.d("TingyuTools", "tools stale v=${snap.version} < ${cur.version}")
            return true
        }
        _tools.value = snap
        return true
    }

    fun clearTools() { _tools.value = MinimalTools() }

    /**
     * Runs only while lyrics are still LOADING for the same key and epoch that scheduled it, up to
     * LYRIC_RETRY_LIMIT times. Its forced request either settles or, through applyLyrics,
     * schedules the next attempt.
     */
    private val lyricRetry = Runnable {
        val ls = _state.value
        if (ls.lyrics.status != MinimalLyricsStatus.LOADING) return@Runnable
        if (ls.playback.track.key != lyricRetrySong ||
            ls.playback.epoch != lyricRetryEpoch
        ) return@Runnable
        if (lyricRetryAttempts >= LYRIC_RETRY_LIMIT) return@Runnable
        lyricRetryAttempts += 1
        requestLyrics(ls.playback.track.key, ls.playback.epoch, force = true)
    }
    private var lyricRetrySong: String = ""
    private var lyricRetryEpoch: String = ""
    /**
     * Reset to 0 in publish when key or epoch changes, so each track and epoch gets its own 30
     * attempts 1 s apart.
     */
    private var lyricRetryAttempts: Int = 0
    /**
     * Incremented per request; a result whose token is no longer current is discarded, so only the
     * latest request can publish.
     */
    @Volatile private var artworkRequestToken: Int = 0
    @Volatile private var lyricRequestToken: Int = 0
    /**
     * Volatile because frames may be written off the main thread while resolve reads it on main.
     */
    @Volatile private var frame: MinimalBridgeFrame? = null
    /** Monotonic per bridge track; published as part of the bridge epoch. */
    @Volatile private var frameGeneration: Int = 0
    /**
     * Track key of the previous frame, compared against new frames to detect a track change within
     * the same session.
     */
    @Volatile private var lastFrameTrackKey: String? = ""
    private var started = false
    /**
     * refreshing blocks re-entry. A refresh requested during one sets refreshPending and is
     * re-posted exactly once afterwards.
     */
    private var refreshPending = false
    private var refreshing = false

    private val hostListener = RearHostUpdates.Listener { scheduleRefresh() }
    /**
     * Store callbacks may arrive on any thread. The reload is posted to main and re-checks the key
     * there, since the track may have changed in between.
     */
    private val storeListener = UnifiedLyricsStore.Observer { songKey ->
        if (songKey == _state.value.playback.track.key) {
            main.post {
                if (_state.value.playback.track.key == songKey) {
                    requestLyrics(songKey, _state.value.playback.epoch, force = true)
                }
            }
            scheduleRefresh()
        }
    }

    /**
     * Repeated calls are no-ops until stop, so listeners are registered once.
     */
    fun start() {
        if (started) return
        started = true
        RearHostUpdates.observe(hostListener)
        store.observe(storeListener)
        scheduleRefresh()
    }

    fun stop() {
        if (!started) return
        started = false
        RearHostUpdates.unobserve(hostListener)
        store.unobserve(storeListener)
        // In-flight executor jobs are not cancelled; their results are still applied on main if
        // tokens match.
        main.removeCallbacks(lyricRetry)
    }

    fun onBridgeFrame(json: JSONObject) {
        val now = SystemClock.elapsedRealtime()
        val next = MinimalBridgeFrame.parse(json, now)
        if (next.session.isEmpty()) return // frames without a session are ignored
        val current = frame
        // prevKey is null for a new session, so the first frame of a session never bumps the
        // generation.
        val prevKey = if (current?.session == next.session) lastFrameTrackKey else null
        if (current?.session != next.session) {
            Log.i("TingyuMinimal",
                "bridge session bound ${next.session.take(8)} at=${System.currentTimeMillis()}")
        }
        // A track change within the same session bumps the generation, which changes the bridge epoch.
        if (current?.session == next.session && next.trackKey != prevKey) {
            frameGeneration++
        }
        lastFrameTrackKey = next.trackKey
        frame = next
        scheduleRefresh()
    }

    fun clearBridge() {
        if (frame != null) {
            Log.i("TingyuMinimal", "bridge cleared (bound=false) at=${System.currentTimeMillis()}")
        }
        // bound=false is published at once with a fresh revision, before the full refresh
        // recomputes state without a frame.
        frame = null
        _bound.value = false
        _state.value = _state.value.copy(
            controls = _state.value.controls.copy(bound = false),
            revision = revisionCounter.incrementAndGet().toLong(),
        )
        scheduleRefresh()
    }

    /** JS handback: clears the bridge only for the matching session; a mismatched
     *  or empty session is ignored. */
    fun releaseSession(session: String) {
        if (session.isEmpty()) return
        val cur = frame
        if (cur?.session != session) return
        Log.i("TingyuMinimal",
            "release session=${session.take(8)} (JS handback) at=${System.currentTimeMillis()}")
        clearBridge()
    }

    fun session(): String = frame?.session.orEmpty()

    /** Bridge alive within [BRIDGE_FRAME_MAX_AGE_MS] of the last frame. */
    fun bridgeLive(): Boolean {
        // For example, a frame received 20 001 ms ago is no longer live.
        val f = frame ?: return false
        return f.session.isNotEmpty() &&
            SystemClock.elapsedRealtime() - f.receivedAtElapsed <= BRIDGE_FRAME_MAX_AGE_MS
    }

    private fun scheduleRefresh() {
        // Runs inline on main, otherwise posts, so refresh and every state read it performs stay
        // on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            refresh()
        } else {
            main.post { refresh() }
        }
    }

    private fun refresh() {
        if (refreshing) {
            refreshPending = true
            return
        }
        refreshing = true
        try {
            val next = resolve()
            publish(next)
        } finally {
            refreshing = false
            // The queued request runs as a new post rather than recursively, so it reads the state
            // just published.
            if (refreshPending) {
                refreshPending = false
                main.post { refresh() }
            }
        }
    }

    private fun resolve(): MinimalPlayerState {
        // A failing snapshot degrades to an empty object, giving empty key and engine instead of
        // aborting the refresh.
        val snapshot = try { RearNativeTrack.snapshot() } catch (_: Throwable) { JSONObject() }
        val songKey = snapshot.optString("songKey", "")
        val engine = snapshot.optString("engine", "")
        val currentFrame = frame
        val bridgeKey = currentFrame?.trackKey.orEmpty()
        val bridgePlaying = currentFrame?.playing == true

        // Example: a non-media3 engine with snapshot key A and bridge key B resolves to B.
        val effectiveKey = when {
            // On media3 the engine's key wins when present.
            engine == "media3" && songKey.isNotEmpty() -> songKey
            // Otherwise prefer the bridge key, falling back to the snapshot key.
            bridgeKey.isEmpty() -> songKey
            else -> bridgeKey
        }

        val track = if (effectiveKey.isNotEmpty()) {
            // A failed catalog lookup is treated as no catalog track.
            runCatching { NativePlaylist.get().trackFor(effectiveKey) }.getOrNull()
        } else {
            null
        }
        val baseTrack = identitySafeTrack(
            key = effectiveKey,
            engine = engine,
            nativeKey = songKey,
            native = snapshot,
            bridge = currentFrame,
            catalogTrack = track,
        )

        // Clock choice: the media3 engine snapshot first, then a frame with a track key, otherwise
        // NONE, whose position always reads 0.
        val playback = when {
            engine == "media3" && effectiveKey.isNotEmpty() -> MinimalPlayback(
                track = baseTrack,
                playing = snapshot.optBoolean("playing", false),
                anchorPositionMs = snapshot.optLong("anchorPositionMs", 0L),
                anchorElapsedMs = snapshot.optLong("anchorElapsedMs", 0L),
                playbackRate = snapshot.optDouble("playbackRate", 1.0).toFloat().let {
                    // NaN, infinite, zero or negative rates fall back to 1x.
                    if (it.isFinite() && it > 0f) it else 1f
                },
                source = MinimalClockSource.ENGINE,
                epoch = snapshot.optString("epoch", ""),
                buffering = snapshot.optBoolean("buffering", false),
            )
            currentFrame != null && bridgeKey.isNotEmpty() -> MinimalPlayback(
                track = baseTrack,
                playing = bridgePlaying,
                anchorPositionMs = (currentFrame.positionSec * 1000.0).toLong(),
                anchorElapsedMs = currentFrame.receivedAtElapsed,
                playbackRate = 1f,
                source = MinimalClockSource.BRIDGE,
                epoch = "$bridgeKey#bridge$frameGeneration",
                maxExtrapolationMs = BRIDGE_EXTRAPOLATION_CAP_MS,
                buffering = currentFrame.preparing,
            )
            else -> MinimalPlayback(track = baseTrack, source = MinimalClockSource.NONE)
        }

        // Without a frame, controls default to disabled, unbound, with like disabled and mode off.
        val controls = MinimalControls(
            canPrevious = currentFrame?.canPrevious ?: false,
            canNext = currentFrame?.canNext ?: false,
            disabled = currentFrame?.disabled ?: true,
            preparing = currentFrame?.preparing ?: false,
            mode = currentFrame?.mode ?: "off",
            bound = currentFrame?.session?.isNotEmpty() == true,
            quality = currentFrame?.quality.orEmpty(),
            qualityLevel = currentFrame?.qualityLevel.orEmpty(),
            qualityLabelOverride = currentFrame?.qualityLabelOverride.orEmpty(),
            qualityGold = currentFrame?.qualityGold ?: false,
            qualityMode = currentFrame?.qualityMode.orEmpty(),
            effectsOn = currentFrame?.effectsOn ?: false,
            light = currentFrame?.light ?: false,
            liked = currentFrame?.liked ?: false,
            likeDisabled = currentFrame?.likeDisabled ?: true,
            detour = currentFrame?.detour ?: false,
            diag = currentFrame?.diag ?: false,
            stageMotionToken = currentFrame?.stageMotionToken ?: 0L,
            stageMotionDetour = currentFrame?.stageMotionDetour ?: false,
        )

        // Same key and epoch keep the current lyrics; otherwise LOADING is returned, which publish
        // answers with a lyric request.
        val lyrics = lyricsFor(playback.track.key, playback.epoch)
        // The palette carries over from the previous state when there is no frame.
        val palette = currentFrame?.palette ?: _state.value.palette
        // Every resolve bumps the revision, so each refresh emits a distinct state even if nothing
        // else changed.
        val rev = revisionCounter.incrementAndGet().toLong()

        return MinimalPlayerState(
            playback = playback,
            lyrics = lyrics,
            controls = controls,
            palette = palette,
            revision = rev,
        )
    }

    private fun publish(next: MinimalPlayerState) {
        val prev = _state.value
        // State is published before lyric and artwork requests start, because their results check
        // the published key and epoch.
        _state.value = next
        _bound.value = next.controls.bound
        if (prev.playback.track.key != next.playback.track.key ||
            prev.playback.epoch != next.playback.epoch
        ) {
            lyricRetryAttempts = 0
            main.removeCallbacks(lyricRetry)
            requestLyrics(next.playback.track.key, next.playback.epoch, force = true)
        } else if (next.lyrics.status == MinimalLyricsStatus.LOADING &&
            prev.lyrics.status != MinimalLyricsStatus.LOADING
        ) {
            // Same key/epoch just turned loading: schedule a bounded retry.
            scheduleLyricRetry(next.playback.track.key, next.playback.epoch)
        }
        // Artwork reloads on key or URL change; requestArtwork itself skips a pair that has
        // already settled.
        if (prev.playback.track.key != next.playback.track.key ||
            prev.playback.track.artwork != next.playback.track.artwork
        ) {
            requestArtwork(next.playback.track.key, next.playback.track.artwork)
        }
    }

    private fun lyricsFor(songKey: String, epoch: String): MinimalLyrics {
        val prev = _state.value.lyrics
        // Keep the current lyrics while key and epoch are unchanged.
        if (prev.songKey == songKey && prev.epoch == epoch) return prev
        return MinimalLyrics(songKey = songKey, epoch = epoch, status = MinimalLyricsStatus.LOADING)
    }

    /**
     * Replaces any pending retry, so at most one is queued. The stored song and epoch are what
     * lyricRetry checks.
     */
    private fun scheduleLyricRetry(songKey: String, epoch: String) {
        if (songKey.isEmpty()) return
        if (lyricRetryAttempts >= LYRIC_RETRY_LIMIT) return
        lyricRetrySong = songKey
        lyricRetryEpoch = epoch
        main.removeCallbacks(lyricRetry)
        main.postDelayed(lyricRetry, LYRIC_RETRY_MS)
    }

    /**
     * force only decides whether an unchanged settled result is published again in applyLyrics.
     */
    fun requestLyrics(songKey: String, epoch: String, force: Boolean) {
        if (songKey.isEmpty()) return
        val token = ++lyricRequestToken
        lyricsIo.execute {
            val json = runCatching { RearNativeLyricLines.rowsJson(appContext, songKey) }.getOrNull()
            // A rows failure hands null json to fromRows; a version failure yields an empty
            // version string.
            val version = runCatching { RearNativeLyricLines.versionOf(appContext, songKey) }.getOrDefault("")
            main.post { applyLyrics(token, songKey, epoch, json, version, force) }
        }
    }

    private fun applyLyrics(token: Int, songKey: String, epoch: String, json: String?, version: String, force: Boolean) {
        if (token != lyricRequestToken) return // drop: stale token
        val cur = _state.value
        if (cur.playback.track.key != songKey || cur.playback.epoch != epoch) return // drop: switched away
        val next = MinimalLyrics.fromRows(json, songKey, epoch, version)
        // Skip unforced updates that leave settled lyrics unchanged.
        val nextSettled = next.status == MinimalLyricsStatus.READY ||
            next.status == MinimalLyricsStatus.NONE
        // For example, an unforced result that is READY with the same version and status as the
        // current lyrics is dropped without a new revision.
        if (!force && nextSettled && next.version == cur.lyrics.version &&
            next.status == cur.lyrics.status
        ) return

        _state.value = cur.copy(
            lyrics = next,
            revision = revisionCounter.incrementAndGet().toLong(),
        )
        // A LOADING result keeps the retry cycle going; a settled one cancels any pending retry.
        if (next.status == MinimalLyricsStatus.LOADING) {
            scheduleLyricRetry(songKey, epoch)
        } else {
            main.removeCallbacks(lyricRetry)
        }
    }

    fun refreshNow() {
        // Forces a lyric reload even when key and epoch are unchanged, then recomputes state.
        requestLyrics(_state.value.playback.track.key, _state.value.playback.epoch, force = true)
        scheduleRefresh()
    }

    fun requestArtwork(songKey: String, url: String) {
        // The token is bumped even for an empty key, so any in-flight load for an earlier track is
        // discarded.
        val token = ++artworkRequestToken
        if (songKey.isEmpty()) {
            _artwork.value = MinimalArtwork(settled = true)
            return
        }
        val prev = _artwork.value
        // A settled entry for the same key and URL needs nothing. An unsettled one with the same
        // pair starts another load.
        if (prev.songKey == songKey && prev.url == url && prev.settled) return
        artworkIo.execute {
            val bitmap = runCatching { loadArtworkBitmap(songKey, url) }.getOrNull()
            val colors = coverColorsOf(bitmap)
            main.post {
                if (token != artworkRequestToken) return@post
                // Dropped if the published track has moved on, even when the token still matches.
                if (_state.value.playback.track.key != songKey) return@post
                _artwork.value = MinimalArtwork(
                    songKey = songKey,
                    url = url,
                    bitmap = bitmap,
                    colors = colors,
                    settled = true,
                )
            }
        }
    }

    private fun loadArtworkBitmap(songKey: String, url: String): Bitmap? {
        // Schemes are matched case-insensitively; blank URLs and unknown schemes give null.
        if (url.isBlank()) return null
        val lower = url.lowercase(Locale.US)
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return NativeArtworkRepository.get(appContext).load(songKey, url)?.bitmap
        }
        if (lower.startsWith("data:image/") && lower.contains(";base64,")) {
            return runCatching {
                // Only the text after the first comma is decoded; decoding errors become null.
                val encoded = url.substring(url.indexOf(',') + 1)
                val bytes = Base64.decode(encoded, Base64.DEFAULT)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }.getOrNull()
        }
        if (lower.startsWith("content://") || lower.startsWith("file://")) {
            return runCatching {
                // use closes the stream even when decoding fails; resolver errors are caught as
                // null.
                appContext.contentResolver.openInputStream(Uri.parse(url))?.use {
                    BitmapFactory.decodeStream(it)
                }
            }.getOrNull()
        }
        return null
    }

    /**
     * Reads the last published state, but computes position at the current moment and takes the
     * session from the live frame.
     */
    fun diagnostics(): JSONObject {
        val s = _state.value
        return JSONObject().apply {
            val p = s.playback
            put("songKey", p.track.key)
            put("epoch", p.epoch)
            put("source", p.source.name.lowercase(Locale.ROOT))
            put("playing", p.playing)
            put("anchorPositionMs", p.anchorPositionMs)
            put("anchorElapsedMs", p.anchorElapsedMs)
            put("durationMs", p.track.durationMs)
            put("positionMs", p.positionMsAt(SystemClock.elapsedRealtime()))
            put("trackPresent", p.track.present)
            put("lyricsStatus", s.lyrics.status.name.lowercase(Locale.ROOT))
            put("lyricsLines", s.lyrics.lines.size)
            put("lyricsVersion", s.lyrics.version)
            put("lyricsWordByWord", s.lyrics.wordByWord)
            put("bridgeBound", s.controls.bound)
            put("bridgeSession", frame?.session.orEmpty())
            put("mode", s.controls.mode)
            put("canNext", s.controls.canNext)
            put("canPrevious", s.controls.canPrevious)
            put("revision", s.revision)
        }
    }

    companion object {
        /**
         * The extrapolation cap and the liveness window differ. A 10 s old frame is still live,
         * yet position advances only 4 s past its anchor.
         */
        private const val BRIDGE_EXTRAPOLATION_CAP_MS = 4_000L
        private const val BRIDGE_FRAME_MAX_AGE_MS = 20_000L
        private const val LYRIC_RETRY_MS = 1_000L
        /**
         * Lyric retries: at most 30 attempts, 1 s apart, per key and epoch.
         */
        private const val LYRIC_RETRY_LIMIT = 30

        @Volatile
        private var instance: MinimalPlayerRuntime? = null

        @JvmStatic
        fun get(context: Context): MinimalPlayerRuntime {
            instance?.let { return it }
            return synchronized(MinimalPlayerRuntime::class.java) {
                instance ?: MinimalPlayerRuntime(context.applicationContext).also {
                    instance = it
                }
            }
        }

        @JvmStatic
        fun peek(): MinimalPlayerRuntime? = instance
    }
}
