/*
 * Runs the page's TingyuChrome and BrandLaunch jobs against the started MainActivity the way the
 * web page would. A helper turns a JSON string into a bridge call, the driver's idle lets queued
 * native work finish, and each test then checks the reply, the window text or the events a
 * listener collected. Packets carry session, generation, revision and navigation. The tests show
 * stale or mismatched packets refused with accepted false and, for pages, a reason.
 */
package io.github.gartarix.tingyu.start

import io.github.gartarix.tingyu.MainActivity
import io.github.gartarix.tingyu.chrome.BrandLaunchPlugin
import io.github.gartarix.tingyu.playback.SleepTimerController
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** The page's jobs on TingyuChrome and BrandLaunch, through the started app. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the sleep test, last, loads a track into the process-wide engine
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp", shadows = [ShadowServiceWorkerController::class, RecordingWebView::class])
class StartChromeJobsTest {
  // The page has asked for its launch config and is ready, so the brand splash no longer covers the shell.
  // The first page packet ends the brand splash (which waits for a page), so taps reach the native layers.
  private val app by lazy {
    // The boot shell and page use generation 0 and revision 0, below what the helpers send, so
    // each test's own packets arrive as newer.
    AppDriver(MainActivity::class.java).apply {
      launch("config"); launch("ready")
      call("TingyuChrome", "shell", JSONObject("""{"route":"home","navigation":"boot","generation":0,"revision":0}"""))
      call("TingyuChrome", "pageUpdate", JSONObject(page("home", "home:boot", "boot", rows, 0, 0)))
      // 1500 ms is the same wait the splash test needs before brandLaunch.active reads false.
      idle(1500)
    }
  }

  private fun chrome(method: String, options: String) = app.call("TingyuChrome", method, JSONObject(options))
  /**
   * Unwraps the reply's data; a reply without it gives an empty object, so a later getBoolean
   * fails with a JSONException rather than a null pointer.
   */
  private fun data(method: String, options: String) = chrome(method, options).optJSONObject("data") ?: JSONObject()
  /**
   * Posts addListener and returns the handle that app.events reads later, so a test registers
   * before the tap whose event it checks.
   */
  private fun listen(event: String) = app.post("TingyuChrome", "addListener", JSONObject().put("eventName", event))
  /**
   * Always generation 1; extra is spliced raw after revision, so it must start with a comma, as in
   * ,"selectedTab":1.
   */
  private fun shell(route: String, navigation: String, revision: Int, extra: String = "") =
    chrome("shell", """{"route":"$route","navigation":"$navigation","generation":1,"revision":$revision$extra}""")
  /**
   * key serves as both session and model key, and the model title Title key gives the page-kind
   * loop a second text to match. sections is raw JSON, so text appended after the array becomes a
   * sibling of sections in the model; that is how a settings document is passed.
   */
  private fun page(id: String, key: String, navigation: String, sections: String, revision: Int = 1, generation: Int = 1) =
    """{"id":"$id","session":"$key","generation":$generation,"revision":$revision,"enabled":true,"viewportWidth":360,"width":360,
       "height":760,"navigation":"$navigation","model":{"key":"$key","title":"Title $key","sections":$sections}}"""
  /**
   * One section with one row, Morning Light, whose tap should send play:s1 as a pageAction.
   */
  private val rows = """[{"id":"songs","layout":"rows","title":"Songs","items":[{"id":"s1","title":"Morning Light","subtitle":"Example Band","action":"play:s1"}]}]"""

  @Test
  fun launchShowsBrandSplashOverCachedBootShellUntilTheDocumentIsReady() {
    // A fresh process: the splash shows only on the first load in a process.
    (BrandLaunchPlugin::class.java.getDeclaredField("processEntered").apply { isAccessible = true }.get(null)
      as java.util.concurrent.atomic.AtomicBoolean).set(false)
    // A driver of its own, not the lazy one, so no config or ready packet has reached the page
    // when the splash text is read.
    val app = AppDriver(MainActivity::class.java)
    val text = app.windowText()
    assertTrue(text.toString(), "听屿" in text)
    assertTrue(text.toString(), "为你发现更多音乐" in text)
    assertTrue(JSONObject(app.launch("config")!!).getBoolean("show"))
    // The same document asking again gets no second splash.
    assertFalse(JSONObject(app.launch("config")!!).getBoolean("show"))
    app.launch("ready")
    app.idle(1500)
    // After ready and 1500 ms of idle, the splash has let go of the shell.
    assertFalse((app.activity as MainActivity).brandLaunch.active)
  }

  @Test
  fun shellSurfacesClockRemoveLayoutCollapseAndProbe() {
    val actions = listen("action")
    shell("home", "home", 1)
    val nav = """{"id":"nav","session":"nav-1","generation":1,"revision":2,"enabled":true,"viewportWidth":360,"left":12,
      "top":690,"width":336,"height":62,"data":{"selected":0,"labels":{"nav1":"Library"}}}"""
    assertTrue(data("update", nav).getBoolean("accepted"))
    // A stale packet (older revision of the same surface) is refused.
    assertFalse(data("update", nav.replace("\"revision\":2", "\"revision\":1")).getBoolean("accepted"))
    app.idle(800)
    // Library is the label the nav packet gave under nav1.
    assertTrue(app.windowText().toString(), app.tap("Library"))
    val event = app.events(actions).last()
    assertEquals("nav" to "navigate", event.getString("id") to event.getString("action"))
    assertEquals(1.0, event.getDouble("value"), 0.0)
    // The mini player: its track shows, its clock ticks, its play button leaves as an action.
    assertTrue(data("update", """{"id":"mini","session":"mini-1","generation":1,"revision":1,"enabled":true,"viewportWidth":360,
      "left":12,"top":630,"width":336,"height":52,"data":{"title":"Night Road","artist":"Example Band","trackKey":"s2","duration":200}}""")
      .getBoolean("accepted"))
    // Sent with the mini surface's id, session and trackKey s2; its reply is not checked.
    chrome("clock", """{"id":"mini","session":"mini-1","trackKey":"s2","position":3}""")
    app.idle(800)
    assertTrue(app.windowText().toString(), "Night Road" in app.windowText())
    assertTrue(app.tap("播放"))
    assertEquals("mini", app.events(actions).last().getString("id"))
    assertTrue(data("probe", "{}").getBoolean("supported"))
    assertTrue(chrome("getStageLayout", "{}").getBoolean("success"))
    assertTrue(chrome("collapseStage", "{}").getBoolean("success"))
    // Two surfaces, nav and mini, are still counted after collapseStage; removing nav leaves one.
    assertEquals(2, data("probe", "{}").getInt("surfaces"))
    chrome("remove", """{"id":"nav","session":"nav-1"}""")
    assertEquals(1, data("probe", "{}").getInt("surfaces"))
  }

  @Test
  fun pageUpdateShowsEachPageKindAndATapLeavesAsPageAction() {
    val actions = listen("pageAction")
    shell("home", "n1", 1)
    // The shell moved to navigation n1 just before, so a page for n1 at generation 1 is accepted.
    assertTrue(data("pageUpdate", page("home", "home:main", "n1", rows)).getBoolean("accepted"))
    app.idle(500)
    assertTrue(app.windowText().toString(), app.tap("Morning Light"))
    val event = app.events(actions).last()
    assertEquals("play:s1", event.getString("action"))
    // A packet of another session in the same generation, or for another navigation, is not shown.
    assertEquals("frame-order", data("pageUpdate", page("home", "home:other", "n1", rows, 2)).getString("reason"))
    // The first refused packet has revision 2 but session home:other while home:main holds
    // generation 1; this one keeps the session but names navigation n0 while the shell is on n1.
    assertEquals("navigation-mismatch", data("pageUpdate", page("home", "home:main", "n0", rows, 2)).getString("reason"))
    // Each triple is the page id, the session key and extra shell fields; collection and settings
    // kinds name their target through pageTarget.
    val kinds = listOf(
      Triple("home", "library:main", ",\"selectedTab\":1"),
      Triple("collection", "collection:artist:a1", ",\"pageTarget\":\"collection:artist:a1\""),
      Triple("collection", "collection:playlist:p1", ",\"pageTarget\":\"collection:playlist:p1\",\"collectionDetail\":true"),
      Triple("search", "search:main", ""),
      Triple("settings", "settings:index", ",\"pageTarget\":\"settings:index\""),
      Triple("settings", "settings:document", ",\"pageTarget\":\"settings:document\""),
      Triple("settings", "settings:flow", ",\"pageTarget\":\"settings:flow\""),
      Triple("settings", "settings:rear:control", ",\"pageTarget\":\"settings:rear:control\""),
    )
    // Only these two keys get a document appended after the rows; the other kinds send rows alone.
    val documents = mapOf(
      "settings:document" to ""","document":{"controls":[{"id":"c1","kind":"click","x":20,"y":90,"w":300,"h":40,"label":"Morning Light"}]}""",
      "settings:flow" to ""","document":{"flow":{"nodes":[{"kind":"action","id":"a1","title":"Morning Light"}]}}""",
    )
    // Kind i goes to navigation ki with shell revision i+2 and page generation i+2; for i=0 that
    // is k0, revision 2 and generation 2, so each page is one generation newer than the one
    // before.
    kinds.forEachIndexed { i, (id, key, extra) ->
      shell(id, "k$i", i + 2, extra)
      val reply = data("pageUpdate", page(id, key, "k$i", rows + documents[key].orEmpty(), generation = i + 2))
      assertTrue("$key ${reply}", reply.getBoolean("accepted"))
      app.idle(400)
      // Passes if any window text shows the row title or the page's own Title key.
      assertTrue(key, app.windowText().any { it.contains("Morning Light") || it.contains("Title $key") })
    }
    chrome("pageRemove", """{"id":"settings","session":"settings:rear:control"}""")
    // The last kind was accepted at generation 9 (i=7); after pageRemove, a packet of that session
    // at the same generation 9 is refused.
    assertFalse(data("pageUpdate", page("settings", "settings:rear:control", "k7", rows, generation = 9)).getBoolean("accepted"))
  }

  @Test
  fun panelChoiceLeavesAsPanelActionAndPanelRemoveCloses() {
    val actions = listen("panelAction")
    // One actions block with two choices; the tap below picks the second.
    val panel = """{"id":"quality","session":"panel-1","revision":2,"title":"Quality","blocks":[{"kind":"actions","id":"levels",
      "items":[{"id":"standard","label":"Standard"},{"id":"lossless","label":"Lossless"}]}]}"""
    assertTrue(data("panelUpdate", panel).getBoolean("accepted"))
    // An older revision in the same session is stale.
    assertFalse(data("panelUpdate", panel.replace("\"revision\":2", "\"revision\":1")).getBoolean("accepted"))
    app.idle(600)
    assertTrue(app.windowText().toString(), app.tap("Lossless"))
    val event = app.events(actions).last()
    assertEquals("quality", event.getString("id"))
    assertTrue(event.toString(), event.toString().contains("lossless"))
    // Revision 3 goes out just before the remove and its reply is ignored; panelRemove names only
    // id and session.
    data("panelUpdate", panel.replace("\"revision\":2", "\"revision\":3"))
    chrome("panelRemove", """{"id":"quality","session":"panel-1"}""")
    app.idle(800)
    assertFalse("Standard" in app.windowText())
  }

  @Test
  fun minimalPlayerTransportLeavesAsMinimalActionAndAnOldFrameUnbinds() {
    val actions = listen("action")
    // The minimal presentation is set on the shell before any minimal packet is sent.
    shell("stage", "st", 1, ",\"playerPresentation\":\"minimal\"")
    // playing true is why the transport shows the pause button tapped below.
    val frame = """{"session":"player-1","trackKey":"s1","title":"Morning Light","artist":"Example Band","playing":true,"position":12,"duration":210,"canNext":true,"canPrevious":true}"""
    assertTrue(data("minimalPlayerFrame", frame).getBoolean("accepted"))
    // The queue uses the short keys v, i and items of k, t, a; its first item matches the frame's
    // trackKey s1.
    assertTrue(data("minimalQueue", """{"v":1,"i":0,"items":[{"k":"s1","t":"Morning Light","a":"Example Band"},{"k":"s2","t":"Night Road","a":"Example Band"}]}""").getBoolean("accepted"))
    chrome("minimalQueueCurrent", """{"v":1,"k":"s1","i":0}""")
    app.idle(800)
    assertTrue(app.windowText().toString(), app.tap("暂停"))
    // Filtered by id, so only the minimal player's event is read from the shared action listener.
    val event = app.events(actions).last { it.getString("id") == "minimal" }
    assertEquals("player-1", event.getString("session"))
    chrome("openMinimalQueue", "{}")
    app.idle(800)
    // Night Road appears only in the queue, so seeing it shows the queue sheet opened.
    assertTrue("Night Road" in app.windowText().joinToString())
    // Version 1 with all four sections; its currentLabel is the text page 1 must show.
    val tools = """{"v":1,"quality":{"current":"lossless","currentLabel":"无损"},"effects":{},"lyrics":{},"lx":{}}"""
    assertTrue(data("minimalTools", tools).getBoolean("accepted"))
    // A snapshot missing a section is refused.
    assertFalse(data("minimalTools", """{"v":2,"quality":{}}""").getBoolean("accepted"))
    chrome("openMinimalTools", """{"page":1}""")
    app.idle(800)
    assertTrue(app.windowText().toString(), app.windowText().any { "无损" in it })
    // Pages 2 to 4 are only opened; their replies and contents are not checked.
    for (page in 2..4) chrome("openMinimalTools", """{"page":$page}""")
    // A release naming another session leaves player-1 bound.
    chrome("minimalPlayerRelease", """{"session":"other"}""")
    assertTrue(data("probe", "{}").getJSONObject("minimal").getBoolean("bound"))
    // A frame older than 20 s no longer binds the player.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(21))
    assertFalse(data("probe", "{}").getJSONObject("minimal").getBoolean("bound"))
  }

  @Test
  fun appearanceChangesPaletteAndConfigurationChangeEmitsAppearanceChanged() {
    val changed = listen("appearanceChanged")
    assertTrue(data("appearance", """{"mode":"light"}""").getBoolean("light"))
    // Only the given field changes.
    assertEquals("light", data("appearance", "{}").getString("mode"))
    // Copies the current configuration and switches it to night mode, as a system theme change
    // would.
    app.controller.configurationChange(android.content.res.Configuration(app.activity.resources.configuration).apply {
      uiMode = android.content.res.Configuration.UI_MODE_NIGHT_YES or android.content.res.Configuration.UI_MODE_TYPE_NORMAL
    })
    app.idle(300)
    // The event still says light: the mode set above holds even though the configuration now says
    // night.
    assertEquals("light", app.events(changed).last().getString("mode"))
  }

  @Test
  fun sleepTimerDiagnosticsAndSupportSheets() {
    assertTrue(data("openSleepTimer", "{}").getBoolean("accepted"))
    app.idle(600)
    // With nothing loaded the menu refuses and says why; with a track prepared it starts.
    app.tap("15 分钟")
    assertTrue(app.windowText().toString(), app.windowText().any { "定时设置失败" in it })
    // Prepares a local wav, resolved against the working directory, through the playback plugin
    // with sequence 1.
    app.call("TingyuPlayback", "command", JSONObject().put("action", "prepare").put("id", "page").put("sequence", 1)
      .put("songKey", "qq:morning").put("uri", android.net.Uri.fromFile(java.io.File("examples/media/morning.wav").absoluteFile).toString()))
    app.idle(500)
    assertTrue(app.windowText().toString(), app.tap("15 分钟"))
    val timer = SleepTimerController.get(app.activity).snapshot()
    // 15 minutes is 15 × 60 000 = 900 000 ms.
    assertEquals(true to 15 * 60_000L, timer.getBoolean("active") to timer.getLong("durationMs"))
    val diagnostics = data("navigationDiagnostics", """{"enabled":true}""")
    assertTrue(diagnostics.toString(), diagnostics.length() > 0)
    shell("settings", "sup", 1, ",\"pageTarget\":\"settings:index\"")
    val support = """[{"id":"about","layout":"rows","items":[{"id":"coffee","title":"Buy a coffee","action":"support:coffee"}]}]"""
    data("pageUpdate", page("settings", "settings:index", "sup", support))
    app.idle(500)
    val pageActions = listen("pageAction")
    assertTrue(app.windowText().toString(), app.tap("Buy a coffee"))
    // The support sheet opens natively and the action never reaches the page.
    assertTrue(app.events(pageActions).none { it.getString("action").startsWith("support:") })
    // The text checked belongs to the native sheet, not to the page.
    assertTrue(app.windowText().toString(), "微信赞赏" in app.windowText())
  }
}
