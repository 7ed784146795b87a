package io.github.gartarix.tingyu.start

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.getcapacitor.JSObject
import eightbitlab.com.blurview.BlurTarget
import io.github.gartarix.tingyu.FoliaPlaybackService
import io.github.gartarix.tingyu.MainActivity
import io.github.gartarix.tingyu.coloros.ColorOsLyricBridge
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.util.ReflectionHelpers

/** The vendor channels through the started MainActivity: the ColorOS lyric metadata and the glass nav bar. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application::class, shadows = [ShadowServiceWorkerController::class, RecordingWebView::class, RecordingMediaSession::class])
class VendorJobsTest {
  private val app by lazy { AppDriver(MainActivity::class.java) }

  private fun data(plugin: String, method: String, options: JSONObject = JSONObject()): JSONObject =
    app.call(plugin, method, options).also { assertTrue(it.toString(), it.getBoolean("success")) }.optJSONObject("data") ?: JSONObject()

  @Test
  fun colorOsLyricsReachSessionMetadata() {
    ReflectionHelpers.setStaticField(ColorOsLyricBridge::class.java, "detection", null)
    // Not an Oplus device: the plugin still answers, with the native channel off.
    assertFalse(data("FoliaColorOsLyrics", "isSupported").getBoolean("nativeColorOs"))
    ReflectionHelpers.setStaticField(ColorOsLyricBridge::class.java, "detection", null)
    ShadowBuild.setBrand("OPPO")
    ShadowSystemProperties.override("ro.build.version.oplusrom", "V16.0.1")
    val detected = data("FoliaColorOsLyrics", "isSupported")
    assertEquals(16, detected.getInt("colorOsMajor"))
    assertTrue(detected.getBoolean("nativeColorOs"))

    FoliaPlaybackService.publishQueuedTrack(app.activity, JSObject().put("songKey", "k1").put("title", "T"), true)
    app.idle(50)
    fun lyric(): String? {
      app.runStartedServices()
      return RecordingMediaSession.last?.getString(ColorOsLyricBridge.METADATA_KEY_LYRIC_INFO)
    }
    val doc = """{"lyricType":1,"lyric":"[00:01.00]la"}"""
    val published = data("FoliaColorOsLyrics", "publish", JSONObject().put("lyricInfo", doc).put("songKey", "k1")
      .put("source", "stage").put("hasTranslation", false).put("hasWordByWord", true).put("userChoice", false)
      .put("renderModel", "{}"))
    assertTrue(published.getBoolean("ok"))
    assertEquals(doc, lyric())
    assertEquals("ready", data("FoliaColorOsLyrics", "status", JSONObject().put("songKey", "k1")).getString("state"))
    data("FoliaColorOsLyrics", "setLyricOffset", JSONObject().put("songKey", "k1").put("offsetMs", 500))
    assertEquals("""{"lyricType":1,"lyric":"[0:01.500]la"}""", lyric())
    assertTrue(data("FoliaColorOsLyrics", "markUserChoice", JSONObject().put("songKey", "k1")).getBoolean("ok"))
    assertTrue(data("FoliaColorOsLyrics", "setVariantRule", JSONObject().put("rule", "t2s")).getBoolean("changed"))
    // The user's choice outlives a stage clear: the timeline is republished, not dropped.
    data("FoliaColorOsLyrics", "clear", JSONObject().put("songKey", "k1"))
    assertEquals("ready", data("FoliaColorOsLyrics", "status", JSONObject().put("songKey", "k1")).getString("state"))
    // Without a key everything but the playing song is dropped; k1 is then answered lyric-less.
    data("FoliaColorOsLyrics", "clear")
    assertEquals("""{"lyricType":0,"lyric":"","noLyric":true}""", lyric())
    // The same document with the offset newly known bakes other metadata, so it is a change.
    assertTrue(ColorOsLyricBridge.setPending(doc, false, "k2", false))
    assertTrue(ColorOsLyricBridge.setPending(doc, false, "k2", true))
  }

  @Test
  fun glassNavOverlay() {
    val listener = app.post("TingyuGlass", "addListener", JSONObject().put("eventName", "navigate"))
    assertTrue(data("TingyuGlass", "probe").getBoolean("native"))
    val web = app.webView!!
    val labels = listOf("推荐", "乐库", "搜索", "设置")
    val snapshot = JSONObject().put("session", "s1").put("enabled", true).put("mode", "native").put("viewportWidth", 360)
      .put("left", 12).put("top", 380).put("width", 336).put("height", 64).put("alpha", 0.9)
      .put("labels", JSONArray(labels)).put("selected", 1)
    assertEquals("native", data("TingyuGlass", "update", snapshot).getString("active"))
    assertTrue(web.parent is BlurTarget)
    app.idle(100)
    val buttons = ArrayList<TextView>()
    fun walk(v: View) { if (v is TextView && v.text.toString() in labels) buttons.add(v); if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
    walk(app.activity.window.decorView)
    assertEquals(labels, buttons.map { it.text.toString() })
    assertTrue(buttons[1].isSelected)
    // The selected icon is drawn from search-active.svg etc.: its bitmap is not blank.
    val icon = (buttons[2].compoundDrawables[1] as BitmapDrawable).bitmap
    assertTrue((0 until icon.width).any { x -> (0 until icon.height).any { y -> icon.getPixel(x, y) != 0 } })
    // The native tabs also say 搜索; 乐库 is the bar's own.
    assertTrue(app.tap("乐库"))
    assertEquals(1, app.events(listener).last().getInt("index"))
    // Without the hidden View methods the Xiaomi mode reports itself unavailable and removes the bar.
    val xiaomi = app.call("TingyuGlass", "update", JSONObject(snapshot.toString()).put("mode", "xiaomi"))
    assertFalse(xiaomi.getBoolean("success"))
    assertTrue(xiaomi.toString(), xiaomi.getJSONObject("error").getString("message").contains("小米系统玻璃暂不可用"))
    assertEquals("", data("TingyuGlass", "probe").getString("active"))
    val again = data("TingyuGlass", "update", snapshot)
    // Only the session that last updated may hide the bar.
    data("TingyuGlass", "hide", JSONObject().put("session", "s0"))
    assertEquals("native", data("TingyuGlass", "probe").getString("active"))
    data("TingyuGlass", "hide", JSONObject().put("session", "s1"))
    assertEquals("", data("TingyuGlass", "probe").getString("active"))
    assertEquals(2, again.getInt("updates"))
  }
}

