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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Back chain, safe mode and renderer-death recovery of the started MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class, RecordingWebView::class])
class StartLifecycleTest {
  @Test
  fun twoFailedStartsInARowOpenSafeModeAndOneDoesNot() {
    // The previous session left unfinished `failures - 1` starts before this one.
    fun startAfter(unfinished: Int): String? {
      val context = RuntimeEnvironment.getApplication()
      val prefs = context.getSharedPreferences("tingyu_startup_guard", Context.MODE_PRIVATE)
      fun restartProcess() = listOf("begun", "mainLaunchConfirmed").forEach {
        StartupGuard::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(null, false)
      }
      restartProcess(); StartupGuard.begin(context)
      prefs.edit().putBoolean("completed", false).putInt("consecutive", unfinished).putBoolean("safe_mode", false).commit()
      restartProcess(); StartupGuard.begin(context)
      return shadowOf(AppDriver(MainActivity::class.java).activity).nextStartedActivity?.component?.className
    }
    assertEquals(null, startAfter(0))
    assertEquals(SafeModeActivity::class.java.name, startAfter(1))
  }
}
