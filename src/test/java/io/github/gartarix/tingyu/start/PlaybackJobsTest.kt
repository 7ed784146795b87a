package io.github.gartarix.tingyu.start

import android.app.AlarmManager
import android.content.Context
import android.net.Uri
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
import java.io.File
import java.time.Duration

/** The page's TingyuPlayback calls through the started MainActivity, on the music stand-in (stubs/server). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application::class, shadows = [ShadowServiceWorkerController::class, RecordingWebView::class])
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
    println("engine ${System.currentTimeMillis()}: ${app.events(listener).map { it.optString("type") }}, index ${player.currentMediaItemIndex} state ${player.playbackState} pos ${player.currentPosition} err ${player.playerError}")
    cmd("pause", 7)
    advance(1000)
    assertFalse(player.playWhenReady)
    cmd("stop", 8)
    val types = app.events(listener).map { it.optString("type") }.toSet()
    assertTrue(types.toString(), types.containsAll(listOf("load", "state", "seeked", "clock", "queue-transition")))
    println("engine events: $types, index ${player.currentMediaItemIndex}")
  }
}
