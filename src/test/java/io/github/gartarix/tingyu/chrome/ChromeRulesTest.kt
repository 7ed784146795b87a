/*
 * Checks the chrome's pure placement and ordering rules by calling them with fixed numbers, and
 * runs one gesture handler end to end. The gesture test hosts Compose content in a
 * ComponentActivity and dispatches MotionEvents to its decor view. It advances the main looper 16
 * ms after each event, so Compose handles one event before the next arrives.
 */
package io.github.gartarix.tingyu.chrome

import android.app.Application
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChromeRulesTest {
    @Test
    fun frameOrderRejectsStaleRetiredAndForeignFrames() {
        val order = ChromeFrameOrder()
        // For a given key and session, a pair is refused when its first number is lower (1 after
        // 2), or when the first is equal and the second is lower (4 after 5).
        assertTrue(order.accept("nav", "s1", 2, 5))
        assertFalse(order.accept("nav", "s1", 1, 9))
        assertFalse(order.accept("nav", "s1", 2, 4))
        // While s1 is current, another session on the same key is refused even with higher
        // numbers.
        assertFalse(order.accept("nav", "s2", 2, 6))
        // After retire, s1 is refused, and s2 is accepted starting over at a second number of 0.
        order.retire("nav", "s1")
        assertFalse(order.accept("nav", "s1", 2, 6))
        assertTrue(order.accept("nav", "s2", 3, 0))
    }

    @Test
    fun footerStaysBehindKeyboardOnlyForNavAndMini() {
        // A positive first argument wins and is scaled: 150 × 2 = 300.
        assertEquals(300f, chromeKeyboardPx(150f, 500, true, 2000f, 1500f, 2f))
        // With the first argument unset (-1), the second row yields 500, which equals both the
        // given 500 and 2000 − 1500. With that value at 0, the third row yields 2000 − 1600 = 400.
        assertEquals(500f, chromeKeyboardPx(-1f, 500, false, 2000f, 1500f, 2f))
        assertEquals(400f, chromeKeyboardPx(-1f, 0, true, 2000f, 1600f, 2f))
        // With the same 600 keyboard value, the nav footer's top stays low at 1018 while the stage
        // footer rises to 674.
        assertEquals(1018f, chromeFooterRect("nav", 393f, 800f, 0f, 20f, 2f, 600f).top)
        assertEquals(674f, chromeFooterRect("stage", 393f, 800f, 0f, 20f, 2f, 600f).top)
    }

    @Test
    fun stageExitHoldsForCoverOnlyFromMinimalStageToCollection() {
        // Only the minimal mode with a true last flag holds. Classic mode, or a collapsed player,
        // does not hold.
        assertTrue(MinimalPlayerExitPolicy.holdForCover("stage", "collection", "minimal", true))
        assertFalse(MinimalPlayerExitPolicy.holdForCover("stage", "collection", "classic", true))
        assertFalse(MinimalPlayerExitPolicy.holdForCover("stage", "collection", "minimal", true, collapsed = true))
        // A covered exit to collection has no animation of its own and an uncovered one slides and
        // fades. A collapsed exit to home has none.
        assertEquals(MinimalPlayerExitPolicy.Exit.NONE, MinimalPlayerExitPolicy.exit("collection", covered = true))
        assertEquals(MinimalPlayerExitPolicy.Exit.SLIDE_AND_FADE, MinimalPlayerExitPolicy.exit("collection", covered = false))
        assertEquals(MinimalPlayerExitPolicy.Exit.NONE, MinimalPlayerExitPolicy.exit("home", false, collapsed = true))
    }

    @Test
    fun motionOriginExpiresAfterOneAndAHalfSeconds() {
        val origin = MotionOrigin()
        origin.record(Rect(0f, 0f, 10f, 10f))
        assertEquals(Rect(0f, 0f, 10f, 10f), origin.recent())
        // Moving the Robolectric clock forward by exactly 1500 ms is enough for recent() to return
        // null.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 1500)
        assertNull(origin.recent())
    }

    @Test
    fun dropdownOpensBelowTheAnchorAndFlipsAboveAtTheBottom() {
        val position = LiquidMenuPosition(16)
        val window = IntSize(400, 800)
        val menu = IntSize(200, 300)
        // The 16 acts as the gap below the anchor: 140 + 16 = 156, and x aligns with the anchor's
        // left edge at 20.
        assertEquals(IntOffset(20, 156), position.calculatePosition(IntRect(20, 100, 120, 140), window, LayoutDirection.Ltr, menu))
        // Below would end at 756 + 300, past the height of 800, so the menu flips above: 700 − 16
        // − 300 = 384. The x of 300 + 200 overflows the width of 400, so the menu shifts to 400 −
        // 200 = 200.
        assertEquals(IntOffset(200, 384), position.calculatePosition(IntRect(300, 700, 400, 740), window, LayoutDirection.Ltr, menu))
        // In RTL the menu aligns to the anchor's right edge, 120 − 200 = −80, which is clamped to
        // 0.
        assertEquals(IntOffset(0, 156), position.calculatePosition(IntRect(20, 100, 120, 140), window, LayoutDirection.Rtl, menu))
    }

    @Test
    fun navDragSelectsNearestItemAndTapLeavesItToTheItem() {
        val events = mutableListOf<Pair<String, Double>>()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var motion: LiquidNavMotion? = null
        activity.setContent {
            val scope = rememberCoroutineScope()
            // The motion is created once and held outside the composition, so the test can read
            // its value after the gestures.
            val nav = motion ?: LiquidNavMotion(scope, 0).also { motion = it }
            Box(Modifier.fillMaxSize().liquidNavGestures(nav, false, 100f, false, true, { 0 }) { name, value -> events += name to value })
        }
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.window.decorView
        fun touch(action: Int, x: Float) {
            val now = SystemClock.uptimeMillis()
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 50f, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
        // A 2 px move between down and up counts as a tap, and it emits nothing because the tap is
        // left to the item.
        touch(MotionEvent.ACTION_DOWN, 50f)
        touch(MotionEvent.ACTION_UP, 52f)
        assertTrue(events.isEmpty())
        touch(MotionEvent.ACTION_DOWN, 50f)
        touch(MotionEvent.ACTION_MOVE, 90f)
        // Dragging to x 290 leaves the motion at item 2, and the release emits a single navigate
        // event carrying 2.0.
        touch(MotionEvent.ACTION_MOVE, 290f)
        assertEquals(2f, motion!!.value, 0.01f)
        touch(MotionEvent.ACTION_UP, 290f)
        assertEquals(listOf("navigate" to 2.0), events)
    }
}
