/*
 * Builds a glass player panel: a row of transport buttons above a seek bar with elapsed and total
 * time labels. Every user action leaves through the single `action(name, value)` callback, with
 * 0.0 as the value when none is needed and a clamped position for seeks. ChromeStagePlayer
 * resolves the ink and accent colors once and hands them, the surface and the callback to
 * StagePlayButton and ChromeSeek. ChromeSeek reads playback time from the timeline at the
 * remembered clock value, and keeps a local drag value that overrides it while the user scrubs.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.kyant.backdrop.Backdrop
import io.github.gartarix.tingyu.minimal.ui.mintActive
import io.github.gartarix.tingyu.minimal.ui.modeIsActive
import kotlin.math.max
import kotlin.math.min

/**
 * Passed as the fill argument of chromeGlass for this panel only.
 */
private const val StageFill = 1.06f

@Composable
fun ChromeStagePlayer(
    surface: ChromeSurface, timeline: ChromeTimeline?, backdrop: Backdrop,
    modifier: Modifier, action: (String, Double) -> Unit,
) {
    // Resolved once per composition so the glyphs, play button and seek track all share the same
    // ink and accent.
    val ink = chromeColor(surface.ink); val accent = chromeColor(surface.accent)
    // SpaceBetween pins the button row to the top and the seek bar to the bottom of whatever
    // height the caller's modifier gives. The glass is created with interactive = false.
    Column(
        modifier.chromeGlass(backdrop, surface.light, 28.dp, ChromeGlassPresets.active(), StageFill).padding(horizontal = 14.dp, vertical = 7.dp),
        Arrangement.SpaceBetween, Alignment.Start,
    ) {
        Row(Modifier.fillMaxWidth().height(46.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            // Loop is disabled only when the whole surface is disabled. Its glyph name comes from
            // surface.loop and turns mint when modeIsActive reports that mode as active.
            ChromeButton(surface.label("loop", "播放模式"), enabled = !surface.disabled, size = 44.dp, reduced = surface.reducedMotion, onClick = { action("loop", 0.0) }) {
                ChromeGlyph(surface.loop, if (modeIsActive(surface.loop)) mintActive(surface.light) else ink, Modifier.size(22.dp))
            }
            // Previous and next also need canPrevious and canNext, so they grey out at the ends of
            // the queue while loop stays usable.
            ChromeButton(surface.label("previous", "上一首"), enabled = !surface.disabled && surface.canPrevious, size = 44.dp, reduced = surface.reducedMotion, onClick = { action("previous", 0.0) }) {
                ChromeGlyph("previous", ink, Modifier.size(24.dp))
            }
            // The play control is a custom button rather than ChromeButton and always sends
            // "toggle". The surface decides whether that means play or pause.
            StagePlayButton(surface, ink, accent) { action("toggle", 0.0) }
            ChromeButton(surface.label("next", "下一首"), enabled = !surface.disabled && surface.canNext, size = 44.dp, reduced = surface.reducedMotion, onClick = { action("next", 0.0) }) {
                ChromeGlyph("next", ink, Modifier.size(24.dp))
            }
            // No enabled argument is passed, so this button follows ChromeButton's default instead
            // of surface.disabled.
            ChromeButton(surface.label("queue", "播放队列"), size = 44.dp, reduced = surface.reducedMotion, onClick = { action("queue", 0.0) }) {
                ChromeGlyph("queue", ink, Modifier.size(22.dp))
            }
        }
        ChromeSeek(surface, timeline, accent, ink, action)
    }
}

/**
 * Draws a circular play/pause button that shrinks to 0.9 on a spring while pressed, unless
 * reducedMotion holds the target at 1. Because clickable gets a null indication, the scale is the
 * only press feedback. When disabled, clicks are turned off and alpha drops to 0.4.
 */
@Composable
private fun StagePlayButton(surface: ChromeSurface, ink: Color, accent: Color, onToggle: () -> Unit) {
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val scale by animateFloatAsState(if (pressed && !surface.reducedMotion) 0.9f else 1f, spring(0.38f, 620f), label = "stage-play")
    // The label and glyph both follow surface.playing, so accessibility announces the action a tap
    // will perform.
    val label = surface.label(if (surface.playing) "pause" else "play", if (surface.playing) "暂停" else "播放")
    Box(
        Modifier.size(46.dp).graphicsLayer { scaleX = scale; scaleY = scale; alpha = if (surface.disabled) 0.4f else 1f }
            .semantics(mergeDescendants = false) { contentDescription = label }
            .clickable(source, null, enabled = !surface.disabled, role = Role.Button, onClick = onToggle),
        contentAlignment = Alignment.Center,
    ) {
        // Three stacked circles: a translucent base, a highlight fading out by 55% of the diagonal
        // from top-left, and a faint shade only over the last 38% toward bottom-right. Their
        // strengths depend on surface.light.
        Canvas(Modifier.fillMaxSize()) {
            val radius = min(size.width, size.height) / 2f
            val center = Offset(size.width / 2f, size.height / 2f)
            drawCircle(Color.White.copy(alpha = if (surface.light) 0.34f else 0.15f), radius, center)
            drawCircle(Brush.linearGradient(
                0f to Color.White.copy(alpha = if (surface.light) 0.3f else 0.18f),
                0.55f to Color.Transparent, start = Offset.Zero, end = Offset(size.width, size.height)), radius, center)
            drawCircle(Brush.linearGradient(
                0f to Color.Transparent, 0.62f to Color.Transparent,
                1f to (if (surface.light) Color.Black else Color.White).copy(alpha = 0.07f),
                start = Offset.Zero, end = Offset(size.width, size.height)), radius, center)
        }
        ChromeGlyph(if (surface.playing) "pause" else "play", ink, Modifier.size(21.dp))
    }
}

/**
 * Draws the seek track and time labels, and turns taps, drags and accessibility setProgress into
 * "seek" actions clamped to 0..duration. The track and knob show `dragged` while a drag is in
 * progress and otherwise the timeline's time at now.value.
 */
@Composable
private fun ChromeSeek(
    surface: ChromeSurface, timeline: ChromeTimeline?, accent: Color, ink: Color,
    action: (String, Double) -> Unit,
) {
    val now = rememberChromeNow(timeline)
    val trackKey = surface.trackKey
    // Keyed by trackKey, so a half-finished drag value is dropped when the track changes. Null
    // means no drag is in progress.
    var dragged by remember(trackKey) { mutableStateOf<Double?>(null) }
    // Reading now.value inside derivedStateOf recomputes the formatted label as the clock
    // advances. With no timeline it shows chromeTime(0.0).
    val position by remember(timeline) { derivedStateOf { chromeTime(timeline?.at(now.value.toLong()) ?: 0.0) } }
    // A positive duration is required, so the gesture handlers never map a tap onto a zero-length
    // range.
    val enabled = !surface.disabled && surface.duration > 0.0
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Canvas(
            Modifier.fillMaxWidth().height(18.dp)
                .semantics(mergeDescendants = false) {
                    contentDescription = surface.label("seek", "播放进度")
                    // The upper bound is at least 1 so a zero duration still gives a non-empty
                    // range. The reported value comes from timeline.position, not the clock.
                    progressBarRangeInfo = ProgressBarRangeInfo((timeline?.position ?: 0.0).toFloat(), 0f..max(surface.duration.toFloat(), 1f))
                    // Returns false while disabled so accessibility knows the request was refused.
                    setProgress { if (enabled) { action("seek", it.toDouble().coerceIn(0.0, surface.duration)); true } else false }
                }
                .pointerInput(enabled, surface.duration, trackKey) {
                    if (enabled) detectDragGestures(
                        onDragStart = { dragged = (it.x / size.width * surface.duration).coerceIn(0.0, surface.duration); action("interactionStart", 0.0) },
                        onDragEnd = { dragged?.let { action("seek", it) }; dragged = null; action("interactionEnd", 0.0) },
                        onDragCancel = { dragged = null; action("interactionEnd", 0.0) },
                    ) { change, _ ->
                        change.consume(); dragged = (change.position.x / size.width * surface.duration).coerceIn(0.0, surface.duration)
                    }
                }.pointerInput(enabled, surface.duration) {
                    if (enabled) detectTapGestures { action("seek", (it.x / size.width * surface.duration).coerceIn(0.0, surface.duration)) }
                },
        ) {
            // While dragging, the knob follows the finger rather than playback.
            val value = dragged ?: (timeline?.at(now.value.toLong()) ?: 0.0)
            // Clamped so the knob stays on the track. A zero duration leaves it at the left edge.
            val fraction = if (surface.duration > 0.0) (value / surface.duration).toFloat().coerceIn(0f, 1f) else 0f
            val center = size.height / 2f; val knob = size.width * fraction
            val stroke = 3.dp.toPx()
            drawLine(ink.copy(alpha = .2f), Offset(0f, center), Offset(size.width, center), stroke, cap = StrokeCap.Round)
            drawLine(accent, Offset(0f, center), Offset(knob, center), stroke, cap = StrokeCap.Round)
            // The halo appears only during a drag.
            if (dragged != null) {
                drawCircle(accent.copy(alpha = .22f), 8.dp.toPx(), Offset(knob, center))
            }
            drawCircle(accent, 4.5f.dp.toPx(), Offset(knob, center))
        }
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
            // The elapsed label also follows the drag value, so the user sees the target time
            // before releasing.
            val label = dragged?.let(::chromeTime) ?: position
            Text(label, color = ink.copy(alpha = .62f), fontSize = 10.sp, lineHeight = 12.sp)
            Text(chromeTime(surface.duration), color = ink.copy(alpha = .62f), fontSize = 10.sp, lineHeight = 12.sp)
        }
    }
}
