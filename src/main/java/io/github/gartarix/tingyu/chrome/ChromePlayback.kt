/*
 * Drives a playback progress ring from timestamped samples. rememberChromeNow ticks a clock state
 * at about 30 fps while a playing sample is fresh. ChromeProgressRing redraws from that clock by
 * asking the timeline to extrapolate. chromeTime formats seconds as mm:ss, and
 * LocalChromeRendering lets a parent turn the ticking off.
 */
package io.github.gartarix.tingyu.chrome

import android.os.SystemClock
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Defaults to true, so ticking runs unless a provider sets it to false.
 */
val LocalChromeRendering: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }

/** Interpolates only while a playing sample is fresh, so a paused/stale record cannot advance. */
@Composable
fun rememberChromeNow(timeline: ChromeTimeline?): State<Long> {
    val now = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    val rendering = LocalChromeRendering.current
    // Keyed on timeline and rendering, so a new sample or a toggle cancels the old loop and starts
    // a fresh one.
    LaunchedEffect(timeline, rendering) {
        now.longValue = SystemClock.elapsedRealtime()
        if (!rendering) return@LaunchedEffect
        val t = timeline ?: return@LaunchedEffect
        if (!t.playing) return@LaunchedEffect
        // Stops 2.6 s after the sample arrived; at() caps extrapolation at 2.5 s, so ticking any
        // longer could not move the ring.
        while (SystemClock.elapsedRealtime() - t.receivedAt < 2_600L) {
            delay(33L) // ~30 fps
            now.longValue = SystemClock.elapsedRealtime()
        }
    }
    return now
}

/**
 * Truncates, clamps negatives to zero and never wraps minutes into hours: 125.9 gives "02:05" and
 * 3725 gives "62:05".
 */
fun chromeTime(time: Double) = time.toInt().coerceAtLeast(0)
    .let { "%02d:%02d".format(it / 60, it % 60) }

@Composable
fun ChromeProgressRing(timeline: ChromeTimeline?, modifier: Modifier, color: Color) {
    val now = rememberChromeNow(timeline)
    Canvas(modifier) {
        val stroke = 2.dp.toPx()
        // Insetting by the stroke width keeps the whole stroked arc inside the canvas.
        val inset = stroke
        val arcSize = Size(size.width - inset * 2, size.height - inset * 2)
        drawArc(color.copy(alpha = 0.34f), -90f, 360f, false, Offset(inset, inset), arcSize, style = Stroke(stroke, cap = StrokeCap.Round))
        val position = timeline?.at(now.value) ?: 0.0
        val duration = timeline?.duration ?: 0.0
        // Skipped when duration is zero, which avoids dividing by it; 30 of 120 s sweeps 90°
        // clockwise from the top.
        if (duration > 0) drawArc(
            color, -90f, (position / duration * 360).toFloat().coerceIn(0f, 360f), false,
            Offset(inset, inset), arcSize, style = Stroke(stroke, cap = StrokeCap.Round))
    }
}
