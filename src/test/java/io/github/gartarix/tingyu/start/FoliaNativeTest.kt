/*
 * Exercises the FoliaNative plugin end to end. Each test starts MainActivity through AppDriver,
 * posts calls as the page's bridge would, and checks both the reply data and what changed on the
 * activity, its window, shared preferences or local HTTP responses. Calls that must succeed go
 * through data, which fails the test unless success is true, while refusals go through call.
 * Listener events are read back by the callback id that addListener was posted under. Picker calls
 * must be answered by pick between posting and awaiting.
 */
package io.github.gartarix.tingyu.start

import android.content.Context
import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import io.github.gartarix.tingyu.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** The page's FoliaNative calls through the started MainActivity, one test per job group. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application::class, shadows = [ShadowServiceWorkerController::class, RecordingWebView::class])
class FoliaNativeTest {
  /**
   * Lazy, so the activity starts on first use. JUnit makes a new instance per test, so each test
   * gets its own driver, and its init clears the recorded bridge messages.
   */
  private val app by lazy { AppDriver(MainActivity::class.java) }

  private fun call(method: String, options: JSONObject = JSONObject()) = app.call("FoliaNative", method, options)
  /**
   * The whole reply goes into the failure message. A reply without data gives an empty object.
   */
  private fun data(method: String, options: JSONObject = JSONObject()): JSONObject =
    call(method, options).also { assertTrue(it.toString(), it.getBoolean("success")) }.optJSONObject("data") ?: JSONObject()

  @Test
  fun startupAndLogs() {
    // Startup must have completed and recorded a js-ready stage before the log checks.
    assertTrue(data("ready").getBoolean("completed"))
    assertTrue(data("stageSnapshot").getJSONArray("stages").toString().contains("\"js-ready\""))
    data("ingest", JSONObject().put("jsonl", """{"t":1,"e":"page-painted"}"""))
    val before = data("snapshotJsonl").getString("jsonl")
    assertTrue(before.contains("page-painted"))
    // An empty batch adds nothing.
    data("ingest", JSONObject().put("jsonl", ""))
    assertEquals(before, data("snapshotJsonl").getString("jsonl"))
    // The package's reported size must equal the total across packages, so exactly one package
    // exists here, and deleting removes that one.
    val pkg = data("writeDiagnosticPackage", JSONObject().put("events", before))
    assertEquals(pkg.getLong("bytes"), data("diagnosticPackageTotalBytes").getLong("bytes"))
    assertEquals(1, data("deleteAllDiagnosticPackages").getInt("deleted"))
  }

  @Test
  fun stageOrientation() {
    // The returned id is the listener's callback id, which events() filters on below.
    val listener = app.post("FoliaNative", "addListener", JSONObject().put("eventName", "stageOrientation"))
    assertTrue(data("activate", JSONObject().put("session", "s1")).getBoolean("active"))
    assertTrue(data("setLandscape", JSONObject().put("session", "s1").put("landscape", true)).getBoolean("landscape"))
    // Landscape shows up as SCREEN_ORIENTATION_SENSOR_LANDSCAPE on the activity itself.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, app.activity.requestedOrientation)
    // A session that is not the active one changes nothing.
    val stale = call("setLandscape", JSONObject().put("session", "s2").put("landscape", false))
    assertFalse(stale.getBoolean("success"))
    // The refused s2 call left landscape on.
    assertTrue(data("stageOrientationState").getBoolean("landscape"))
    assertFalse(data("deactivate", JSONObject().put("session", "s1")).getBoolean("active"))
    // Only the last three events are compared, in this order.
    assertEquals(listOf("activated", "button", "deactivated"), app.events(listener).map { it.getString("reason") }.takeLast(3))
  }

  @Test
  fun windowBarsBackAndKeepScreenOn() {
    assertTrue(data("getInsets").has("top"))
    data("setSystemBarsVisible", JSONObject().put("visible", false))
    // Hiding the bars sets swipe-to-show-transient behaviour on the window's insets controller.
    assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
      WindowCompat.getInsetsController(app.activity.window, app.activity.window.decorView).systemBarsBehavior)
    data("setKeepScreenOn", JSONObject().put("enabled", true))
    // Idle so that any change posted to the main looper applies before the window flags are read.
    app.idle(50)
    assertTrue(app.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    // Revision 2 with handledInWeb false means the page needs no back handler.
    assertFalse(data("updateBackPolicy", JSONObject().put("handledInWeb", false).put("revision", 2)).getBoolean("needsWebHandler"))
    // An older revision is ignored.
    assertFalse(data("updateBackPolicy", JSONObject().put("handledInWeb", true).put("revision", 1)).getBoolean("needsWebHandler"))
    // Restores the bars and the screen-on flag.
    data("setSystemBarsVisible", JSONObject().put("visible", true))
    data("setKeepScreenOn", JSONObject().put("enabled", false))
  }

  /** Posts a picker call, answers the picker as the system would (the driver's pick step), and waits for the reply. */
  private fun pick(method: String, file: File?): JSONObject {
    // Posting first opens the picker. pick answers it, and only then is the reply awaited.
    val id = app.post("FoliaNative", method)
    app.pick(file)
    return app.await(id) ?: throw AssertionError("no reply to $method")
  }

  /**
   * Returns the status code, content type and body bytes of a plain GET.
   */
  private fun get(url: String) = (URL(url).openConnection() as HttpURLConnection).run { Triple(responseCode, contentType, inputStream.readBytes()) }

  @Test
  fun localAudio() {
    // The test tone URL must be fetchable over HTTP as 200 audio/wav.
    val tone = get(data("prepareTestTone").getString("url"))
    assertEquals(200 to "audio/wav", tone.first to tone.second)
    val imported = pick("importAudio", File("examples/media/morning.wav")).getJSONObject("data")
    // The served URL ends in /audio/ followed by the returned ref.
    assertTrue(imported.getString("url").endsWith("/audio/" + imported.getString("ref")))
    // Cancelled, and a file that is not audio, are refused.
    assertFalse(pick("importAudio", null).getBoolean("success"))
    assertFalse(pick("importAudio", File("examples/media/morning.lrc")).getBoolean("success"))
    // A text document is read back whole, here a script containing lx.on(.
    assertTrue(pick("readTextDocument", File("examples/lx-user-script.js")).getJSONObject("data").getString("text").contains("lx.on("))
    // The phone's music library follows the imported files; a row's id is served with the file's bytes.
    app.music(File("examples/media"))
    val items = data("listAudio").getJSONArray("items").let { items -> (0 until items.length()).map { items.getJSONObject(it) } }
    // There are four items, and the two imported ones come first, ahead of the two from the
    // library.
    assertEquals(listOf(true, true, false, false), items.map { it.optBoolean("imported") })
    // The imported refs are the one just returned and imported-tingyu-playback-test.wav, in either
    // order.
    assertEquals(setOf(imported.getString("ref"), "imported-tingyu-playback-test.wav"), items.take(2).map { it.getString("ref") }.toSet())
    val library = items.first { it.optString("name") == "morning.wav" && !it.optBoolean("imported") }
    // The library copy of morning.wav reports folder Music/media and duration 500.
    assertEquals("Music/media" to 500L, library.getString("folder") to library.getLong("duration"))
    // Its url serves exactly the bytes of the file on disk.
    assertTrue(get(library.getString("url")).third.contentEquals(File("examples/media/morning.wav").readBytes()))
    val custom = data("registerResolvedAudio", JSONObject().put("url", "https://audio.example/song.mp3")).getString("url")
    // A remote URL is served again from a loopback port under /resolved/, keeping its file name
    // song.mp3.
    assertTrue(custom, custom.matches(Regex("http://127\\.0\\.0\\.1:\\d+/resolved/\\w+/song\\.mp3")))
  }

  @Test
  fun rearLyricsControl() {
    val prefs = app.activity.getSharedPreferences("rear_lyrics", Context.MODE_PRIVATE)
    assertTrue(data("canChangeBackend").getBoolean("canChange"))
    // Choosing lsp stores it under backend in rear_lyrics and reports lsp true; shizuku turns that
    // back to false.
    assertTrue(data("backendChanged", JSONObject().put("backend", "lsp")).getBoolean("lsp"))
    assertEquals("lsp", prefs.getString("backend", null))
    assertFalse(data("backendChanged", JSONObject().put("backend", "shizuku")).getBoolean("lsp"))
    // The page's keepAwake key is stored as keep-awake in the rear-card preferences.
    data("setRearCard", JSONObject().put("aod", false).put("keepAwake", true))
    val card = app.activity.getSharedPreferences("rear-card", Context.MODE_PRIVATE)
    assertFalse(card.getBoolean("aod", true))
    assertTrue(card.getBoolean("keep-awake", false))
    data("updateRearState", JSONObject().put("config", JSONObject().put("fontSize", 30)))
    // snapshot is reached by reflection, with isAccessible set, as a static method taking an int.
    // The state it returns must carry the font size sent.
    val state = Class.forName("io.github.gartarix.tingyu.RearLyricsState").getDeclaredMethod("snapshot", Int::class.java)
      .apply { isAccessible = true }.invoke(null, 0) as String
    assertEquals(30, JSONObject(state).getJSONObject("config").getInt("fontSize"))
    // Enabling while Shizuku is not running is refused, and the switch stays on until disabled.
    val enable = call("enableRearLyrics")
    assertFalse(enable.getBoolean("success"))
    assertTrue(enable.getJSONObject("error").getString("message").contains("Shizuku"))
    assertTrue(data("rearDiagnostics").getString("diagnostics").startsWith("enabled=true"))
    data("disableRearLyrics")
    assertTrue(data("rearDiagnostics").getString("diagnostics").startsWith("enabled=false"))
    // One captured fault counts as 1, and clearing brings the count back to 0.
    data("captureRearFault", JSONObject().put("trigger", "page"))
    assertEquals(1, data("readRearFaults").getInt("count"))
    data("clearRearFaults")
    assertEquals(0, data("readRearFaults").getInt("count"))
  }
}
