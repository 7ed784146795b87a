/*
 * Measures main-thread frame pacing: a Choreographer callback records the gap between consecutive
 * frames into a deque remembered across recompositions, and a coroutine wakes every 500 ms to
 * summarize it into Compose state. Returning that state's value makes the caller recompose when
 * the summary changes; disposal unregisters the callback.
 */
package io.github.gartarix.tingyu.minimal.ui

import android.view.Choreographer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.delay

private const val PROBE_JANK_MS = 20L
private const val PROBE_WINDOW_FRAMES = 200

/**
 * Samples main-thread frame intervals (Choreographer.FrameCallback) into a rolling window and
 * exposes a one-line summary string (jank = frame intervals ≥20ms). Purely measurement.
 */
@Composable
fun rememberFrameProbeText(): String {
    val fmt = remember { mutableStateOf("") }
    val window = remember { ArrayDeque<Long>() }
    DisposableEffect(Unit) {
        val choreographer = Choreographer.getInstance()
        // Zero marks no earlier frame, so the first callback only sets the baseline.
        var last = 0L
        val callback = object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                if (last != 0L) {
                    // Truncates to whole milliseconds, so a 16.7 ms gap records 16.
                    window.addLast((frameTimeNanos - last) / 1_000_000L)
                    // Keeps at most the newest 200 intervals.
                    while (window.size > PROBE_WINDOW_FRAMES) window.removeFirst()
                }
                last = frameTimeNanos
                // Re-register to keep sampling every frame until disposed.
                choreographer.postFrameCallback(this)
            }
        }
        choreographer.postFrameCallback(callback)
        onDispose { choreographer.removeFrameCallback(callback) }
    }
    LaunchedEffect(Unit) {
        while (true) {
            delay(500)
            val snap = synchronized(window) { window.toList() }
            // Below 30 samples the summary stays empty; otherwise the jank share uses integer
            // division, so 7 slow frames out of 200 shows 3%.
            fmt.value = if (snap.size < 30) "" else {
                val avg = snap.average()
                val jank = snap.count { it >= PROBE_JANK_MS }
                val max = snap.max()
                "帧均 %.1fms · 卡顿 %d%% (≥%dms) · 峰 %dms".format(
                    avg, jank * 100 / snap.size, PROBE_JANK_MS, max,
                )
            }
        }
    }
    return fmt.value
}
