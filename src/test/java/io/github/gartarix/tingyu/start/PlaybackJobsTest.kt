package io.github.gartarix.tingyu.start

import android.app.AlarmManager
import android.content.Context
import android.net.Uri
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.os.Looper
import android.util.Base64
import androidx.media3.exoplayer.ExoPlayer
import io.github.gartarix.tingyu.MainActivity
import io.github.gartarix.tingyu.lx.LxRuntimeHost
import io.github.gartarix.tingyu.playback.NativeAudioEngine
import io.github.gartarix.tingyu.playback.NativePlaylist
import io.github.gartarix.tingyu.resolver.ResolverCredentials
import io.github.gartarix.tingyu.resolver.ResolverRegistry
import io.github.gartarix.tingyu.standin.MusicStandIn
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaSession
import java.io.File
import java.time.Duration

/** Keeps the metadata the service gives its session (Robolectric's session does not hand it to controllers). */
@Implements(MediaSession::class)
class RecordingMediaSession : ShadowMediaSession() {
  @Implementation fun setMetadata(metadata: MediaMetadata?) { last = metadata }
  companion object { var last: MediaMetadata? = null }
}

/** The page's TingyuPlayback calls through the started MainActivity, on the music stand-in (stubs/server). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application::class, shadows = [ShadowServiceWorkerController::class, RecordingWebView::class, RecordingMediaSession::class])
class PlaybackJobsTest {
  companion object {
    private lateinit var standIn: MusicStandIn
    @JvmStatic @BeforeClass fun start() {
      standIn = MusicStandIn(File("examples/media"), File(System.getProperty("javax.net.ssl.trustStore")).parentFile, 0, 443)
    }
    @JvmStatic @AfterClass fun stop() = standIn.close()
  }

  private val app by lazy { AppDriver(MainActivity::class.java) }
  private fun call(method: String, options: JSONObject = JSONObject()) = app.call("TingyuPlayback", method, options)
  private fun data(method: String, options: JSONObject = JSONObject()): JSONObject =
    call(method, options).also { assertTrue(it.toString(), it.getBoolean("success")) }.optJSONObject("data") ?: JSONObject()
  private fun o(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { put(it.first, it.second) } }
  private fun cmd(action: String, sequence: Int, vararg extra: Pair<String, Any?>) =
    data("command", o("action" to action, "id" to "page", "sequence" to sequence, *extra))
  private fun media(name: String) = Uri.fromFile(File("examples/media/$name").absoluteFile).toString()
  private fun track(key: String, uri: String) = o("songKey" to key, "uri" to uri, "title" to "Song $key", "artist" to "Loopback Trio")
  private val player: ExoPlayer get() = NativeAudioEngine::class.java.getDeclaredField("player")
    .apply { isAccessible = true }.get(NativeAudioEngine.get(app.activity)) as ExoPlayer

  /** The application context a singleton kept from the first app of this JVM (its alarms and network are that app's). */
  private fun held(singleton: Any) = singleton.javaClass.getDeclaredField("context").apply { isAccessible = true }.get(singleton) as Context

  /** Moves the clock (ExoPlayer's playback thread waits on it) and runs the main looper. */
  private fun advance(ms: Long, until: () -> Boolean = { false }) {
    for (i in 0 until ms / 50) {
      if (until()) return
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(5)
    }
  }

  @After fun reset() {
    data("resetForTest")
    for (provider in listOf("qq", "netease", "kugou")) ResolverCredentials.configure(provider, null)
    LxRuntimeHost.clear()
  }

  @Test
  fun engineCommandsAndStateEvents() {
    val listener = app.post("TingyuPlayback", "addListener", o("eventName" to "state"))
    // A file staged by the page in chunks, then played from its file:// URI.
    val bytes = File("examples/media/morning.wav").readBytes().copyOf(16 * 1024)
    // A file below the staging area's 16 KiB floor is refused.
    assertFalse(call("audioCacheBegin", o("size" to 8044)).getBoolean("success"))
    val token = data("audioCacheBegin", o("size" to bytes.size)).getString("token")
    data("audioCacheAppend", o("token" to token, "offset" to 0, "data" to Base64.encodeToString(bytes, Base64.NO_WRAP)))
    val staged = data("audioCacheFinish", o("token" to token)).getString("uri")
    assertTrue(cmd("prepare", 1, "uri" to staged, "songKey" to "qq:morning", "title" to "Morning Light").getBoolean("accepted"))
    // The window after the staged file: a file on disk and the stand-in's audio over http.
    assertTrue(cmd("queue", 2, "songKey" to "qq:morning", "tracks" to JSONArray()
      .put(track("qq:evening", media("evening.wav"))).put(track("wy:morning", standIn.httpBase() + "/audio/morning.wav"))).getBoolean("accepted"))
    assertEquals(3, player.mediaItemCount)
    cmd("volume", 3, "volume" to 0.5)
    assertEquals(0.5f, player.volume)
    cmd("play", 4)
    assertTrue(player.playWhenReady)
    cmd("seek", 5, "position" to 400)
    advance(10_000) { player.currentMediaItemIndex == 2 }
    // A command with an older sequence than the last is refused.
    assertFalse(cmd("pause", 4).getBoolean("accepted"))
    // The half-second items play through (WAV is raw PCM, which ExoPlayer hands to Robolectric's AudioTrack without a
    // decoder): the player has moved to the http item at the end of each one.
    assertEquals("wy:morning", cmd("snapshot", 6).getJSONObject("state").getString("songKey"))
    cmd("pause", 7)
    advance(1000)
    assertFalse(player.playWhenReady)
    cmd("stop", 8)
    // An http URL the stand-in does not have: the load fails and the page hears an error.
    cmd("prepare", 9, "uri" to standIn.httpBase() + "/audio/nosuch.wav", "songKey" to "qq:nosuch")
    cmd("play", 10)
    advance(5000) { app.events(listener).any { it.optString("type") == "error" } }
    val types = app.events(listener).map { it.optString("type") }.toSet()
    assertTrue(types.toString(), types.containsAll(listOf("load", "state", "clock", "seeked", "queue-transition", "error")))
  }

  private fun song(key: String, provider: String, id: String, sourceId: String = "") = o("songKey" to key, "providerId" to provider,
    "mediaId" to id, "title" to "Morning Light", "artist" to "Loopback Trio", "album" to "Stand-in Sessions", "duration" to 500,
    "artwork" to standIn.httpBase() + "/image/morning.png", "sourceId" to sourceId)

  @Test
  fun playlistModesAndBackgroundContinuation() {
    data("setResolverCredentials", o("providerId" to "netease", "values" to o("cookie" to "MUSIC_U=n_token")))
    // A track without a songKey is dropped.
    val synced = data("setNativePlaylist", o("tracks" to JSONArray().put(song("wy:morning", "netease", "morning", "netease-original"))
      .put(song("wy:evening", "netease", "evening", "netease-original")).put(o("title" to "no key")), "mode" to "sequence"))
    assertEquals(2, synced.getInt("size"))
    for ((mode, expected) in listOf("loop" to NativePlaylist.Mode.LOOP_ALL, "one" to NativePlaylist.Mode.REPEAT_ONE,
        "shuffle" to NativePlaylist.Mode.SHUFFLE, "sequence" to NativePlaylist.Mode.SEQUENCE)) {
      assertTrue(data("setNativePlaylistMode", o("mode" to mode)).getLong("generation") > synced.getLong("generation"))
      assertEquals(expected, NativePlaylist.get().mode())
    }
    cmd("prepare", 1, "uri" to media("morning.wav"), "songKey" to "wy:morning", "title" to "Morning Light")
    cmd("play", 2)
    // The page sends no window: after its grace period the engine resolves the next playlist track itself (NetEase on
    // its HTTPS host) and queues it through LocalAudioServer's loopback proxy.
    advance(20_000) { player.mediaItemCount == 2 }
    assertEquals("wy:evening", player.getMediaItemAt(1).mediaId)
    assertEquals("127.0.0.1", player.getMediaItemAt(1).localConfiguration!!.uri.host)
    advance(10_000) { player.currentMediaItemIndex == 1 && player.currentPosition > 100 }
    assertEquals("wy:evening", cmd("snapshot", 3).getJSONObject("state").getString("songKey"))
  }

  @Test
  fun resolverCredentialsAndLxScript() {
    val hash = java.security.MessageDigest.getInstance("MD5").digest(File("examples/media/evening.wav").readBytes())
      .joinToString("") { "%02x".format(it) }
    data("setResolverCredentials", o("providerId" to "qq", "values" to o("base" to standIn.httpBase(), "loginCookie" to "uin=o10001; qm_keyst=Q_KEY")))
    data("setResolverCredentials", o("providerId" to "netease", "values" to o("cookie" to "MUSIC_U=n_token")))
    assertTrue(data("setResolverCredentials", o("providerId" to "kugou", "values" to o("cookie" to "userid=42; token=k_token"))).getBoolean("configured"))
    data("setNativePlaylist", o("tracks" to JSONArray().put(song("qq:morning", "qq", "morning", "qq-original")).put(song("wy:morning", "netease", "morning", "netease-original"))
      .put(song("kg:evening", "kugou", hash, "kugou-original")).put(song("lx:morning", "qq", "morning", "lx:tx")).put(song("qq:nosuch", "qq", "nosuch", "qq-original"))
      .put(song("wy:nosuch", "netease", "nosuch", "netease-original")).put(song("kg:nosuch", "kugou", "0123456789abcdef0123456789abcdef", "kugou-original"))
      .put(song("lx:nosuch", "qq", "nosuch", "lx:tx"))))
    fun resolve(key: String, quality: String = "high") = ResolverRegistry.get().resolve(NativePlaylist.get().trackFor(key), quality)
    val qq = resolve("qq:morning")
    assertEquals(standIn.httpBase() + "/audio/morning.wav", qq.url)
    // The backend is asked for the requested tier first.
    assertEquals("high", qq.quality)
    val netease = resolve("wy:morning", "lossless")
    assertEquals("https://interface.music.163.com/audio/morning.wav", netease.url)
    assertEquals("lossless", netease.quality)
    assertEquals("https://gateway.kugou.com/audio/evening.wav", resolve("kg:evening").url)
    // An unknown song id is not found.
    val missing = resolve("qq:nosuch")
    assertTrue(missing.reason, missing.reason.contains("no purl"))
    assertFalse(resolve("wy:nosuch").ok())
    val kgMissing = resolve("kg:nosuch")
    assertFalse(kgMissing.ok())
    assertEquals("kugou returned no playable url", kgMissing.reason)
    // Signed out, Kugou's playInfo answers its default stream, which is not the lossless asked for.
    data("setResolverCredentials", o("providerId" to "kugou", "values" to o()))
    assertEquals("128", resolve("kg:evening", "lossless").quality)
    // Without the backend, the logged-in vkey rung on QQ's HTTPS host answers.
    data("setResolverCredentials", o("providerId" to "qq", "values" to o("loginCookie" to "uin=o10001; qm_keyst=Q_KEY")))
    val vkey = resolve("qq:morning")
    assertEquals("https://u.y.qq.com/audio/morning.wav?fn=M800morning.mp3", vkey.url)
    assertEquals("M800", io.github.gartarix.tingyu.resolver.QqResolver.prefixFromFilename(vkey.quality))
    // A script whose sources offer no musicUrl does not start.
    data("setLxScript", o("id" to "bad", "name" to "No url", "code" to
      "lx.send(lx.EVENT_NAMES.inited, {sources: {tx: {name: 'QQ', type: 'music', actions: ['lyric'], qualitys: ['128k']}}})"))
    app.idle(1500)
    assertFalse(data("lxSourceStatus").getJSONObject("engine").getBoolean("started"))
    assertTrue(data("setLxScript", o("id" to "standin", "name" to "Music stand-in source", "version" to "1.0.0",
      "code" to File("examples/lx-user-script.js").readText())).getBoolean("installed"))
    advance(10_000) { data("lxSourceStatus").getJSONObject("engine").getBoolean("started") }
    assertTrue(data("lxSourceStatus").getJSONObject("engine").getString("sources").contains("tx"))
    assertEquals("https://music.standin.test/audio/morning.wav", resolve("lx:morning").url)
    val lxMissing = resolve("lx:nosuch")
    assertTrue(lxMissing.reason, lxMissing.reason.contains("no such song"))
  }

  @Test
  fun sleepTimerPausesThroughItsReceiver() {
    val sleep = app.post("TingyuPlayback", "addListener", o("eventName" to "sleepTimerStateChanged"))
    cmd("prepare", 1, "uri" to media("morning.wav"), "songKey" to "qq:morning")
    cmd("play", 2)
    // An unknown mode is refused.
    assertFalse(call("startSleepTimer", o("mode" to "forever", "durationMs" to 60_000)).getBoolean("success"))
    data("startSleepTimer", o("mode" to "deadline", "durationMs" to 60_000))
    val alarms = held(io.github.gartarix.tingyu.playback.SleepTimerController.get(app.activity)).getSystemService(AlarmManager::class.java)
    val alarm = shadowOf(alarms).peekNextScheduledAlarm()!!
    org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofMillis(alarm.triggerAtTime - android.os.SystemClock.elapsedRealtime() + 10))
    io.github.gartarix.tingyu.playback.SleepTimerReceiver().onReceive(app.activity, shadowOf(alarm.operation).savedIntent)
    advance(2000) { !player.playWhenReady }
    assertFalse(player.playWhenReady)
    assertTrue(app.events(sleep).isNotEmpty())
    assertFalse(data("getSleepTimerState").getBoolean("active"))
  }

  @Test
  fun sleepTimerHoldsThePageOutputAtTrackEndWhilePausePending() {
    assertTrue(data("compatiblePlayback", o("lease" to "page-audio", "action" to "claim")).getBoolean("accepted"))
    data("compatiblePlayback", o("lease" to "page-audio", "action" to "report", "revision" to 1, "songKey" to "qq:morning", "playing" to true))
    data("startSleepTimer", o("mode" to "deadline", "durationMs" to 60_000))
    val alarms = held(io.github.gartarix.tingyu.playback.SleepTimerController.get(app.activity)).getSystemService(AlarmManager::class.java)
    val alarm = shadowOf(alarms).peekNextScheduledAlarm()!!
    RecordingWebView.sent.clear()
    org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofMillis(alarm.triggerAtTime - android.os.SystemClock.elapsedRealtime() + 10))
    io.github.gartarix.tingyu.playback.SleepTimerReceiver().onReceive(app.activity, shadowOf(alarm.operation).savedIntent)
    // The page's pause is confirmed later, so until then the page must not play into the next track.
    assertTrue(RecordingWebView.sent.toString(), RecordingWebView.sent.any { it.contains("\"barrier\",0,true") })
    data("cancelSleepTimer")
    assertTrue(data("compatiblePlayback", o("lease" to "page-audio", "action" to "release", "paused" to true)).getBoolean("accepted"))
  }

  @Test
  fun mediaSessionShowsTrackArtworkLyricAndTakesButtons() {
    val controller = org.robolectric.Robolectric.buildService(io.github.gartarix.tingyu.FoliaPlaybackService::class.java).create()
    data("setResolverCredentials", o("providerId" to "lyrics", "values" to o("base" to standIn.httpBase())))
    data("setNativePlaylist", o("tracks" to JSONArray().put(song("qq:morning", "qq", "morning"))))
    cmd("prepare", 1, "uri" to media("morning.wav"), "songKey" to "qq:morning", "title" to "Morning Light", "artist" to "Loopback Trio",
      "artwork" to standIn.httpBase() + "/image/morning.png")
    advance(10_000) { RecordingMediaSession.last?.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART) != null &&
      RecordingMediaSession.last?.getString("lyricInfo") != null }
    val metadata = RecordingMediaSession.last!!
    assertEquals("Morning Light", metadata.getString(MediaMetadata.METADATA_KEY_TITLE))
    assertTrue(metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART) != null)
    assertTrue(metadata.getString("lyricInfo").orEmpty().contains("First light on the wire"))
    val notification = shadowOf(controller.get()).lastForegroundNotification
    assertEquals("Morning Light", notification.extras.getString(android.app.Notification.EXTRA_TITLE))
    // The track is loaded but not started: the first button is play, and its intent, sent to the service, starts the engine.
    assertEquals("播放", notification.actions[0].title)
    assertFalse(player.playWhenReady)
    controller.withIntent(shadowOf(notification.actions[0].actionIntent).savedIntent).startCommand(0, 2)
    assertTrue(player.playWhenReady)
  }

  @Test
  fun resourceCacheJobFetchesArtworkAndLyrics() {
    val ready = app.post("TingyuPlayback", "addListener", o("eventName" to "resourceReady"))
    data("setResolverCredentials", o("providerId" to "lyrics", "values" to o("base" to standIn.httpBase())))
    data("resourceSnapshot", o("playlistId" to "p1", "begin" to true, "offset" to 0, "finish" to true, "total" to 2,
      "tracks" to JSONArray().put(song("qq:morning", "qq", "morning")).put(song("qq:evening", "qq", "evening").put("artwork", ""))))
    app.network("wifi")
    data("resourceCache", o("action" to "configure", "enabled" to true, "wifiOnly" to false))
    data("resourceCache", o("action" to "resume"))
    // The job runs once its second of latency has passed, on the scheduler of the context the cache singleton holds.
    val held = held(io.github.gartarix.tingyu.playback.PlaylistResourceCache.get(app.activity))
    app.runScheduledJobs(held); advance(1100); app.runScheduledJobs(held)
    advance(10_000) { data("resourceCache", o("action" to "status")).getInt("completed") == 2 }
    val status = data("resourceCache", o("action" to "status", "currentKey" to "qq:morning"))
    assertTrue(status.toString(), status.getBoolean("currentArtworkLocal") && status.getBoolean("containsCurrent"))
    assertTrue(data("readSongResources", o("songKey" to "qq:morning")).getString("lyricInfo").contains("First light on the wire"))
    // The page's own platform lyric fetch: one candidate at a time, its result reported back.
    val candidate = data("resourceCandidates").getJSONArray("tracks").getJSONObject(0).getString("songKey")
    data("resourcePlatformResult", o("playlistId" to "p1", "songKey" to candidate, "success" to true))
    assertEquals(1, data("resourceCache", o("action" to "status")).getInt("platformCompleted"))
    // An empty timeline is refused; a real one is stored and announced.
    assertFalse(call("cacheSongLyrics", o("songKey" to "qq:evening", "lyricInfo" to "")).getBoolean("success"))
    data("cacheSongLyrics", o("songKey" to "qq:evening", "lyricInfo" to o("lyric" to "[00:00.00]Evening falls").toString()))
    assertEquals("qq:evening", app.events(ready).last().getString("songKey"))
    assertTrue(data("resourceCache", o("action" to "clear")).getBoolean("paused"))
  }

  @Test
  fun recoveryCompatiblePlaybackAndDiagnostics() {
    // The page's own audio element may own output only while the native engine is idle; a second lease is refused.
    assertTrue(data("compatiblePlayback", o("lease" to "page-audio", "action" to "claim")).getBoolean("accepted"))
    assertFalse(data("compatiblePlayback", o("lease" to "other", "action" to "report", "revision" to 1)).getBoolean("accepted"))
    assertTrue(data("compatiblePlayback", o("lease" to "page-audio", "action" to "release", "paused" to true)).getBoolean("accepted"))
    val revision = data("readPlaybackRecovery").getLong("revision")
    val row = o("songKey" to "qq:morning", "song" to song("qq:morning", "qq", "morning"))
    val snapshot = o("v" to 1, "currentKey" to "qq:morning", "queue" to JSONArray().put(row), "order" to JSONArray().put("qq:morning"),
      "positionMs" to 250, "mode" to "off")
    // A save against an older revision is refused.
    assertFalse(call("savePlaybackRecovery", o("snapshot" to snapshot, "revision" to revision + 5)).getBoolean("success"))
    assertEquals(revision + 1, data("savePlaybackRecovery", o("snapshot" to snapshot, "revision" to revision)).getLong("revision"))
    data("checkpointPlaybackRecovery", o("songKey" to "qq:morning", "positionMs" to 300))
    assertEquals("restored", data("readPlaybackRecovery").getString("status"))
    cmd("prepare", 1, "uri" to media("morning.wav"), "songKey" to "qq:morning")
    assertEquals("qq:morning", data("readPlaybackRecovery").getJSONObject("live").getString("songKey"))
    assertEquals("qq:morning", data("diagnostics").getJSONObject("player").getString("songKey"))
    assertTrue(data("playbackDiagnostics").getJSONArray("events").length() > 0)
    data("clearPlaybackDiagnostics")
  }
}
