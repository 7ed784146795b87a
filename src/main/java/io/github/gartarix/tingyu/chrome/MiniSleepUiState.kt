package io.github.gartarix.tingyu.chrome

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import io.github.gartarix.tingyu.playback.SleepTimerController
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Remembers the sleep-timer UI for the current context; observes it while [observing] and closes it on dispose. */
@Composable
internal fun rememberMiniSleepUi(observing: Boolean): MiniSleepUi {
    // Keyed on context so a new context gets its own controller-backed UI.
    val context = LocalContext.current
    val ui = remember(context) { MiniSleepUi(SleepTimerController.get(context)) }
    // Changing observing disposes the effect, closing the UI, before it observes again; when false
    // it is only closed.
    DisposableEffect(ui, observing) {
        if (observing) ui.observe()
        onDispose { ui.close() }
    }
    return ui
}

/**
 * Returns the clock used for timer labels. While rendering an active, non-waiting timer it ticks every
 * second when [precise], otherwise just past each whole minute of the remaining time, until it reaches zero.
 */
@Composable
internal fun sleepDisplayNow(snapshot: MiniSleepSnapshot, rendering: Boolean, precise: Boolean): Long {
    // A new snapshot restarts the clock from the current time.
    val now = remember(snapshot) { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    LaunchedEffect(snapshot, rendering, precise) {
        if (!rendering || !snapshot.active || snapshot.waiting) return@LaunchedEffect
        while (isActive) {
            now.longValue = SystemClock.elapsedRealtime()
            val remaining = snapshot.remainingAt(now.longValue)
            // Stop ticking at zero; the label stays put.
            if (remaining == 0L) break
            // Past-the-minute wait: with 125,000 ms left it waits 5,001 ms, leaving 119,999 so the
            // minute label changes; capped at remaining so the loop lands on zero.
            delay(if (precise) minOf(1_000L, remaining) else minOf(remaining, (remaining % 60_000L) + 1L))
        }
    }
    return now.longValue
}
