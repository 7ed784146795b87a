package io.github.gartarix.tingyu.start

import io.github.gartarix.tingyu.MainActivity
import io.github.gartarix.tingyu.chrome.BrandLaunchPlugin
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** The page's jobs on TingyuChrome and BrandLaunch, through the started app. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp", shadows = [ShadowServiceWorkerController::class, RecordingWebView::class])
class StartChromeJobsTest {
  // The page has asked for its launch config and is ready, so the brand splash no longer covers the shell.
  private val app by lazy { AppDriver(MainActivity::class.java).apply { launch("config"); launch("ready"); idle(1500) } }

  private fun chrome(method: String, options: String) = app.call("TingyuChrome", method, JSONObject(options))
  private fun data(method: String, options: String) = chrome(method, options).optJSONObject("data") ?: JSONObject()
  private fun listen(event: String) = app.post("TingyuChrome", "addListener", JSONObject().put("eventName", event))

  @Test
  fun launchShowsBrandSplashOverCachedBootShellUntilTheDocumentIsReady() {
    // A fresh process: the splash shows only on the first load in a process.
    (BrandLaunchPlugin::class.java.getDeclaredField("processEntered").apply { isAccessible = true }.get(null)
      as java.util.concurrent.atomic.AtomicBoolean).set(false)
    val app = AppDriver(MainActivity::class.java)
    val text = app.windowText()
    assertTrue(text.toString(), "听屿" in text)
    assertTrue(text.toString(), "为你发现更多音乐" in text)
    assertTrue(JSONObject(app.launch("config")!!).getBoolean("show"))
    // The same document asking again gets no second splash.
    assertFalse(JSONObject(app.launch("config")!!).getBoolean("show"))
    app.launch("ready")
    app.idle(1500)
    assertFalse((app.activity as MainActivity).brandLaunch.active)
  }

  @Test
  fun appearanceChangesPaletteAndConfigurationChangeEmitsAppearanceChanged() {
    val changed = listen("appearanceChanged")
    assertTrue(data("appearance", """{"mode":"light"}""").getBoolean("light"))
    // Only the given field changes.
    assertEquals("light", data("appearance", "{}").getString("mode"))
    app.controller.configurationChange(android.content.res.Configuration(app.activity.resources.configuration).apply {
      uiMode = android.content.res.Configuration.UI_MODE_NIGHT_YES or android.content.res.Configuration.UI_MODE_TYPE_NORMAL
    })
    app.idle(300)
    assertEquals("light", app.events(changed).last().getString("mode"))
  }
}
