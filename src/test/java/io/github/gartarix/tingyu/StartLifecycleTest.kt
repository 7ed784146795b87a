/*
 * Starts MainActivity and SafeModeActivity through AppDriver under Robolectric and checks three
 * lifecycle paths. The first is the order in which Back is handled, the second is when a run of
 * unfinished starts opens safe mode, and the third is how the activity copes with losing its
 * renderer. Plugin calls go through app.call and app.post on FoliaNative, and app.events reads
 * what a registered listener has received. The tests run in name order because StartupGuard keeps
 * process-wide static state, which the safe-mode test resets by reflection.
 */
package io.github.gartarix.tingyu

import android.content.Context
import com.getcapacitor.WebViewListener
import io.github.gartarix.tingyu.diagnostics.StartupGuard
import io.github.gartarix.tingyu.start.AppDriver
import io.github.gartarix.tingyu.start.RecordingWebView
import io.github.gartarix.tingyu.start.ShadowServiceWorkerController
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Back chain, safe mode and renderer-death recovery of the started MainActivity. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // safe mode last: StartupGuard keeps process-wide state
@Config(shadows = [ShadowServiceWorkerController::class, RecordingWebView::class])
class StartLifecycleTest {
  @Test
  fun backLeavesStageLandscapeFirstThenThePageThenMovesTheTaskBack() {
    val app = AppDriver(MainActivity::class.java)
    val main = app.activity as MainActivity
    // Shorthand for a FoliaNative plugin call; the asserts read its reply through success and
    // data.
    fun native(method: String, options: String) = app.call("FoliaNative", method, JSONObject(options))
    // post keeps a handle to the listener, which app.events uses later to list the deliveries.
    val orientation = app.post("FoliaNative", "addListener", JSONObject().put("eventName", "stageOrientation"))
    // Landscape requests are checked against the session activated here, stage-1.
    native("activate", """{"session":"stage-1"}""")
    // A click naming another session is refused.
    assertFalse(native("setLandscape", """{"session":"stage-0","landscape":true}""").getBoolean("success"))
    assertTrue(native("setLandscape", """{"session":"stage-1","landscape":true}""").getJSONObject("data").getBoolean("landscape"))
    // The first Back only leaves landscape and emits a stageOrientation event with reason back. No
    // backPressed listener exists yet.
    app.back()
    assertEquals("back", app.events(orientation).last().getString("reason"))
    assertFalse(main.stageOrientation.state().landscape)
    val back = app.post("FoliaNative", "addListener", JSONObject().put("eventName", "backPressed"))
    app.idle(100)
    // With landscape already off, this Back reaches the page as a single backPressed event.
    app.back()
    assertEquals(1, app.events(back).size)
    // Once the page says it has nothing to go back to, the task goes to the back; an older policy revision is ignored.
    assertFalse(native("updateBackPolicy", """{"handledInWeb":false,"revision":2}""").getJSONObject("data").getBoolean("needsWebHandler"))
    assertFalse(native("updateBackPolicy", """{"handledInWeb":true,"revision":1}""").getJSONObject("data").getBoolean("needsWebHandler"))
    // This Back sends no event to the page. The task moves back instead, and the diagnostics
    // record back-background.
    app.back()
    assertEquals(1, app.events(back).size)
    assertTrue(CrashDiagnostics.read(main).contains("back-background"))
  }

  @Test
  fun twoFailedStartsInARowOpenSafeModeAndOneDoesNot() {
    // Clears both StartupGuard statics by reflection so that the next begin acts as it would in a
    // new process.
    fun restartProcess() = listOf("begun", "mainLaunchConfirmed").forEach {
      StartupGuard::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(null, false)
    }
    // The previous session left unfinished `failures - 1` starts before this one.
    fun startAfter(unfinished: Int): String? {
      val context = RuntimeEnvironment.getApplication()
      val prefs = context.getSharedPreferences("tingyu_startup_guard", Context.MODE_PRIVATE)
      restartProcess(); StartupGuard.begin(context)
      // Rewrites the prefs between the two begin calls, so the second begin sees an earlier
      // session that never completed and carries the given count of unfinished starts.
      prefs.edit().putBoolean("completed", false).putInt("consecutive", unfinished).putBoolean("safe_mode", false).commit()
      restartProcess(); StartupGuard.begin(context)
      return shadowOf(AppDriver(MainActivity::class.java).activity).nextStartedActivity?.component?.className
    }
    // With no earlier unfinished start, one failure is not enough and MainActivity starts nothing.
    // With one earlier, the second begin sees two in a row and SafeModeActivity is started.
    assertEquals(null, startAfter(0))
    assertEquals(SafeModeActivity::class.java.name, startAfter(1))
    // Safe mode's own jobs: the recorded errors, the diagnostic package, and the two ways back into the app.
    val safe = AppDriver(SafeModeActivity::class.java)
    // The first button shows the recorded errors in an alert dialog, which is dismissed before the
    // next tap.
    assertTrue(safe.tap("查看异常记录"))
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    ShadowAlertDialog.getLatestAlertDialog().dismiss()
    assertTrue(safe.tap("导出诊断包"))
    // The toast text serves as the failure message, so a wrong toast shows up in the report.
    assertTrue(ShadowToast.getTextOfLatestToast().toString(), ShadowToast.getTextOfLatestToast().startsWith("诊断包已保存"))
    assertTrue(safe.tap("跳过可选功能启动"))
    val next = shadowOf(safe.activity).nextStartedActivity
    // Skipping optional features relaunches MainActivity with tingyu.fromSafeMode set, and leaves
    // both skipOptional and safe mode on.
    assertEquals(MainActivity::class.java.name to true, next.component?.className to next.getBooleanExtra("tingyu.fromSafeMode", false))
    assertTrue(StartupGuard.skipOptional() && StartupGuard.inSafeMode(safe.activity))
    val again = AppDriver(SafeModeActivity::class.java)
    // A normal start from a fresh safe-mode screen turns both flags off again.
    assertTrue(again.tap("正常启动"))
    assertFalse(StartupGuard.skipOptional() || StartupGuard.inSafeMode(again.activity))
  }

  @Test
  fun rendererDeathRecreatesTheActivityAndTheFourthInAMinuteFinishesIt() {
    val app = AppDriver(MainActivity::class.java)
    // Reads the bridge's WebView listeners by reflection and sends each of them a renderer loss.
    // It then lets the recreation run and returns the activity that saw the loss.
    fun rendererGone(): MainActivity {
      val main = app.controller.get() as MainActivity
      @Suppress("UNCHECKED_CAST")
      val listeners = main.bridge.javaClass.getDeclaredField("webViewListeners").apply { isAccessible = true }.get(main.bridge) as List<WebViewListener>
      listeners.forEach { it.onRenderProcessGone(main.bridge.webView, null) }
      // Robolectric's recreate() ends by focusing a window it has not attached yet (a NullPointerException in
      // ActivityController.windowFocusChanged); the rebuilt activity is created, started and resumed before that.
      try { app.idle(100) } catch (_: NullPointerException) { }
      return main
    }
    // Each of the first three losses replaces the activity with a new instance and leaves the old
    // one unfinished.
    repeat(3) { val gone = rendererGone(); assertFalse(gone.isFinishing); assertTrue(app.controller.get() !== gone) }
    // The fourth loss within the same minute finishes the activity instead of recreating it.
    assertTrue(rendererGone().isFinishing)
  }
}
