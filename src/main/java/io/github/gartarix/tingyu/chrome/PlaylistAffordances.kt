/*
 * Draws the small accent-colored pieces of a playlist: a round locate button with a target icon
 * and a four-bar animated playback indicator, plus helpers for a digit-count width and bar
 * heights. Both composables take the accent from LocalInterfacePalette and keep their draw lambdas
 * in remember, keyed on the values those lambdas capture. The indicator's LaunchedEffect writes a
 * cycle fraction into float state, which the draw lambda reads and passes through
 * playlistBarHeight to size each bar.
 */
package io.github.gartarix.tingyu.chrome

import android.os.SystemClock
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.math.floor
import kotlin.math.sin

/**
 * Builds a new InterfacePalette on every read instead of using LocalInterfacePalette, so it can be
 * read outside composition.
 */
val playlistAccent: Color
    get() = InterfacePalette().mediaAccent

/**
 * Assumes at least two digits and a font scale of at least 1, with a floor of 19. For example, 3
 * digits at scale 1.2 give 3*6.8*1.2+4 = 28.48, while 1 digit at scale 0.8 counts as 2 digits at
 * scale 1, giving 17.6, which is raised to 19.
 */
fun playlistNumberWidth(digits: Int, fontScale: Float): Float {
    val length = maxOf(2, digits)
    val scale = maxOf(fontScale, 1f)
    val textWidth = length * 6.8f * scale
    return maxOf(19f, textWidth + 4f)
}

// Maps an animation phase in [0, 1) to a bar height fraction between 0.24 and 0.88.
fun playlistBarHeight(phase: Float, bar: Int): Float {
    // Turns the phase into radians and shifts each bar by 2.1 radians so neighbors peak at
    // different times; sine is then mapped from [-1, 1] to [0, 1]. Phase 0 on bar 0 gives base
    // 0.5, so the fraction is 0.56.
    val t = phase * 6.283185f + bar * 2.1f
    val base = ((sin(t.toDouble()) + 1) / 2).toFloat()
    return base * 0.64f + 0.24f
}

@Composable
fun PlaylistLocateButton(label: String, onClick: () -> Unit) {
    // Floating-surface circle with a faint accent border around an accent
    // four-arc target icon.
    val accent = LocalInterfacePalette.current.mediaAccent
    val surface = LocalInterfacePalette.current.floating

    ChromeButton(
        label = label,
        modifier = Modifier.shadow(3.dp, CircleShape)
            .background(surface, CircleShape)
            .border(0.8.dp, accent.copy(alpha = 0.34f), CircleShape),
        size = 40.dp,
        onClick = onClick,
    ) {
        // Canvas gets the same onDraw instance across recompositions until the accent changes.
        val draw = remember(accent) {
            { scope: DrawScope ->
                val stroke = Stroke(with(scope) { 1.65.dp.toPx() }, cap = StrokeCap.Round)
                val inset = scope.size.width * 0.17f
                // Arcs start at 16, 106, 196 and 286 degrees and each sweeps 58, which leaves four
                // 32-degree gaps; the 17% inset on each side shrinks the ring to 66% of the
                // canvas.
                repeat(4) { segment ->
                    scope.drawArc(
                        color = accent,
                        startAngle = 16f + segment * 90f,
                        sweepAngle = 58f,
                        useCenter = false,
                        topLeft = Offset(inset, inset),
                        size = Size(
                            width = scope.size.width - inset * 2f,
                            height = scope.size.height - inset * 2f,
                        ),
                        style = stroke,
                    )
                }
                scope.drawCircle(
                    color = accent,
                    radius = scope.size.width * 0.14f,
                    center = scope.center,
                )
            }
        }
        Canvas(
            modifier = Modifier.size(21.dp),
            onDraw = draw,
        )
    }
}

@Composable
fun PlaylistPlaybackIndicator(playing: Boolean) {
    val accent = LocalInterfacePalette.current.mediaAccent
    // Fraction of the 820 ms cycle in [0, 1); the effect writes it and only the draw lambda reads
    // it, so an update triggers a redraw, not a recomposition.
    val frame = remember { mutableFloatStateOf(0f) }
    val animating = LocalChromeRendering.current

    LaunchedEffect(playing, animating) {
        // A change to playing or animating restarts the effect, so the bars start again from phase
        // zero.
        frame.floatValue = 0f
        // Stay still when not rendering, paused, or when animations are disabled.
        if (!animating || !playing || (coroutineContext[MotionDurationScale]?.scaleFactor ?: 1f) == 0f) {
            return@LaunchedEffect
        }
        // Phase comes from elapsed real time modulo 820, not from counting ticks, so late delays
        // do not make it drift.
        val started = SystemClock.elapsedRealtime()
        while (isActive) {
            delay(50)
            val elapsed = (SystemClock.elapsedRealtime() - started) % 820L
            frame.floatValue = elapsed / 820f
        }
    }

    // frame is not a key, because the lambda reads its current value at draw time.
    val draw = remember(accent, playing) {
        bars@{ scope: DrawScope ->
            val barWidth = with(scope) { 2.dp.toPx() }
            val maxHeight = scope.size.height
            // Per-bar phase offsets as fractions of a cycle; subtracting a negative offset moves
            // that bar ahead.
            val offsets = floatArrayOf(0f, -0.37804878f, -0.69512194f, -0.2195122f)

            // While paused, each bar is static and fills the middle 60% of the height, from 30% to
            // 70%.
            if (!playing) {
                repeat(4) { bar ->
                    val x = scope.size.width * (bar + 0.5f) / 4f
                    val top = maxHeight * 0.6f / 2f
                    val bottom = maxHeight - top
                    scope.drawLine(
                        color = accent,
                        start = Offset(x, top),
                        end = Offset(x, bottom),
                        strokeWidth = barWidth,
                        cap = StrokeCap.Round,
                    )
                }
                return@bars
            }

            repeat(4) { bar ->
                val shifted = frame.floatValue - offsets[bar]
                val normalized = shifted - floor(shifted)
                val heightFraction = playlistBarHeight(normalized, bar)
                // Bars sit at the centers of four equal columns: 1/8, 3/8, 5/8 and 7/8 of the
                // width.
                val x = scope.size.width * (bar + 0.5f) / 4f
                // Bars are centered vertically: a fraction of 0.56 puts the top at 0.22 and the
                // bottom at 0.78 of the height.
                val top = maxHeight * (1f - heightFraction) / 2f
                val bottom = maxHeight - top
                scope.drawLine(
                    color = accent,
                    start = Offset(x, top),
                    end = Offset(x, bottom),
                    strokeWidth = barWidth,
                    cap = StrokeCap.Round,
                )
            }
        }
    }

    Canvas(
        modifier = Modifier.width(18.dp).height(20.dp),
        onDraw = draw,
    )
}
