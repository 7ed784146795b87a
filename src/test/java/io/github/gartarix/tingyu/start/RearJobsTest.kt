package io.github.gartarix.tingyu.start

import android.hardware.display.DisplayManagerInternal.DisplayPowerRequest
import android.os.RemoteException
import io.github.gartarix.tingyu.MainActivity
import io.github.gartarix.tingyu.RearDevice
import io.github.gartarix.tingyu.ShizukuStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The three rear routes from the started MainActivity, on the stand-ins of RearDevice (as examples/rear.jsonl). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application::class, shadows = [ShadowServiceWorkerController::class, RecordingWebView::class])
class RearJobsTest {
  private val app = lazy { AppDriver(MainActivity::class.java) }
  private val context get() = RuntimeEnvironment.getApplication()

  /**
   * Fails the test on any reply whose success is false, and returns its data object, or an empty
   * one when the reply has none.
   */
  private fun data(plugin: String, method: String, options: JSONObject = JSONObject()): JSONObject =
    app.value.call(plugin, method, options).also { assertTrue(it.toString(), it.getBoolean("success")) }.optJSONObject("data") ?: JSONObject()

  /** The page's enableRearLyrics, answered once the rear surface shows (after [show]). */
  private fun enable(show: () -> Unit): JSONObject {
    val id = app.value.post("FoliaNative", "enableRearLyrics")
    // Lets the posted request reach the plugin before show() makes the rear surface appear.
    app.value.idle(300)
    show()
    // reply() stays null until the page's call is answered, so this polls up to 100 times with 50
    // ms idles (about 5 s) before failing.
    for (i in 0 until 100) app.value.reply(id)?.let { return it } ?: app.value.idle(50)
    throw AssertionError("no reply to enableRearLyrics")
  }

  /**
   * Runs before each test so the app is created against a fresh RearDevice.
   */
  @Before
  fun freshProcess() = RearDevice.reset()

  @Test
  fun shizukuStartsTheRearWindowWhichServesTrackAndLyrics() {
    val rear = RearDevice.rearDisplay(572, 904)
    RearDevice.shizuku(context)
    data("FoliaNative", "backendChanged", JSONObject().put("backend", "shizuku"))
    data("TingyuPlayback", "command", JSONObject().put("action", "prepare").put("id", "page").put("sequence", 1)
      .put("uri", File("examples/media/morning.wav").absoluteFile.toURI().toString()).put("songKey", "qq:morning").put("title", "Morning Light"))
    data("FoliaColorOsLyrics", "publish", JSONObject().put("songKey", "qq:morning").put("source", "stage")
      .put("lyricInfo", """{"lyricType":1,"lyric":"[00:00.00]First light\n[00:00.25]a tone"}"""))
    // For Shizuku, the rear surface shows once the recorded `am start` has created RearDevice's
    // window.
    val reply = enable { assertTrue(RearDevice.amStart(context), RearDevice.window != null) }
    // The reply's displayId must be the id rearDisplay returned, proving the window went to the
    // rear display.
    assertEquals(reply.toString(), rear, reply.getJSONObject("data").getInt("displayId"))
    assertTrue(ShizukuStandIn.Shell.commands.any {
      it.startsWith("/system/bin/am start --user current --display $rear -n io.github.gartarix.tingyu/.RearLyricsActivity")
    })
    // RearDevice.get answers with a status prefix, which is stripped so the body parses as JSON.
    val state = JSONObject(RearDevice.get("/__folia_rear/state?revision=-1").removePrefix("200 "))
    assertEquals("Morning Light", state.getJSONObject("track").getString("title"))
    val lyrics = JSONObject(RearDevice.get("/__folia_rear/lyrics?key=qq:morning").removePrefix("200 "))
    assertEquals("First light", lyrics.getJSONArray("lines").getJSONObject(0).getString("fullText"))
    // The user service refuses to power off the phone's own display and runs nothing for it.
    val ran = ShizukuStandIn.Shell.commands.size
    assertThrows(RemoteException::class.java) { RearDevice.transact(RearDevice.shizuku.userService, 5, 0) }
    assertEquals(ran, ShizukuStandIn.Shell.commands.size)
  }

  @Test
  fun lsposedHandshakeThenProbeAndLease() {
    RearDevice.rearDisplay(572, 904)
    RearDevice.xposed(context, "android")
    assertTrue(data("FoliaNative", "backendChanged", JSONObject().put("backend", "lsp")).getBoolean("lsp"))
    // Choosing LSPosed asks system_server to connect, and it answers through LspRearProvider.
    app.value.idle(300)
    // The reply is also the failure message, so a mismatch prints what system_server answered.
    assertTrue(RearDevice.lsp(10), RearDevice.lsp(10).startsWith("0:status=TASK_ABSENT front=-1"))
    assertTrue(RearDevice.lsp(7).startsWith("0:Rear bright policy leased for 60s"))
    // policies records each display power request, so its last entry shows the lease's effect and
    // then the release's.
    assertEquals(DisplayPowerRequest.POLICY_BRIGHT, RearDevice.policies.last())
    assertTrue(RearDevice.lsp(8).startsWith("0:Matching rear bright policy released"))
    assertEquals(DisplayPowerRequest.POLICY_OFF, RearDevice.policies.last())
    // Only system_server may connect.
    assertThrows(SecurityException::class.java) {
      context.contentResolver.call(android.net.Uri.parse("content://io.github.gartarix.tingyu.lsp"), "connect", null, android.os.Bundle())
    }
  }

  @Test
  fun hostCardRegistersAndTheProviderAnswersFromAppState() {
    val rear = RearDevice.rearDisplay(596, 976)
    data("FoliaNative", "backendChanged", JSONObject().put("backend", "lsp"))
    data("FoliaNative", "setRearCard", JSONObject().put("aod", false))
    RearDevice.xposed(context, RearDevice.HOST)
    // A positive appUid shows the provider accepted the host's registration.
    assertTrue(RearDevice.host(context, "register", null).getInt("appUid") > 0)
    // For the host card, the surface counts as shown when the host reports ready.
    val reply = enable { RearDevice.host(context, "report", JSONObject().put("event", "ready")) }
    assertEquals(reply.toString(), rear, reply.getJSONObject("data").getInt("displayId"))
    assertFalse(RearDevice.host(context, "aod", null).getBoolean("enabled"))
    // Media actions pass only while Tingyu's own output plays; a retired session is refused.
    assertThrows(SecurityException::class.java) { RearDevice.host(context, "action", JSONObject().put("action", "next")) }
    assertThrows(SecurityException::class.java) { RearDevice.host(context, "aod", JSONObject().put("session", "0f0f-stale")) }
  }
}
