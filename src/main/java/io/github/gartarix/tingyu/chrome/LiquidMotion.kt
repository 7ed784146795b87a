/*
 * Animates the player and its panels in and out by sharing 0..1 progress states through
 * composition locals and reading them inside graphics layers. rememberLiquidPlayerProgress
 * produces such a state. liquidPlayerContent and liquidPanel read the locals while drawing, so
 * progress changes only redraw their layers. liquidPlayer multiplies an entry progress by the
 * remaining exit progress. With that phase it either morphs the player out of an origin rect or
 * fades and raises it.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

internal val LocalLiquidReduced = compositionLocalOf { false }
internal val LocalPanelProgress = compositionLocalOf<State<Float>> { mutableStateOf(1f) }
internal val LocalMotionOrigin = staticCompositionLocalOf { MotionOrigin() }

val LocalPlayerReveal = compositionLocalOf<State<Float>> { mutableStateOf(1f) }

@Composable
fun rememberLiquidPlayerProgress(
    show: Boolean,
    resume: Boolean,
    reduced: Boolean,
    exiting: Boolean,
    ready: Boolean = true,
    reference: Boolean = false,
): State<Float> {
    // Keyed on show, so each flip builds a new Animatable; it starts at 0 only for a fresh,
    // unreduced, non-resumed show, otherwise at 1.
    val progress = remember(show) { Animatable(if (show && !resume && !reduced) 0f else 1f) }
    LaunchedEffect(show, reduced, exiting, ready, resume, reference) {
        if (exiting) {
            // Exiting freezes progress where it is rather than jumping to 1.
            progress.stop()
        } else if (!show || resume || reduced) {
            progress.snapTo(1f)
        } else if (ready) {
            progress.animateTo(
                1f,
                tween(
                    if (reference) NativeExpandMillis else 520,
                    0,
                    if (reference) LinearEasing else TingYuMotion.emphasized,
                ),
            )
        }
    }
    return progress.asState()
}

private const val NativeExpandMillis = 980

/**
 * Maps fraction from [start, 1] onto [0, 1], clamped; with start 0.18, fraction 0.59 gives 0.41 /
 * 0.82 = 0.5. A start of 1 divides by zero.
 */
internal fun liquidReveal(fraction: Float, start: Float): Float =
    ((fraction - start) / (1f - start)).coerceIn(0f, 1f)

@Composable
fun Modifier.liquidPlayerContent(start: Float = 0.18f): Modifier {
    val reveal = LocalPlayerReveal.current
    return graphicsLayer {
        val local = liquidReveal(reveal.value, start)
        alpha = local
        // At local 0 the content is transparent and 14dp lower.
        translationY = 14.dp.toPx() * (1f - local)
    }
}

@Composable
internal fun Modifier.liquidPanel(kind: String, anchor: Rect? = null, destination: Offset = Offset.Zero): Modifier {
    val state = LocalPanelProgress.current
    return pointerInput(Unit) {
        // An empty tap handler makes taps on the panel land here with no action.
        detectTapGestures(onTap = {})
    }.graphicsLayer {
        val p = state.value.coerceIn(0f, 1f)
        if (kind == "menu") {
            transformOrigin = TransformOrigin(0f, 0f)
            // Without an anchor sx is 1 and sy uses a 40px height; a 100px anchor on a 400px panel
            // gives sx 0.25, so scaleX is 0.625 at p 0.5.
            val sx = (anchor?.let { it.right - it.left } ?: size.width) / size.width.coerceAtLeast(1f)
            val sy = (anchor?.let { it.bottom - it.top } ?: 40f) / size.height.coerceAtLeast(1f)
            scaleX = 1f - (1f - sx.coerceIn(0.12f, 1f)) * (1f - p)
            scaleY = 1f - (1f - sy.coerceIn(0.12f, 1f)) * (1f - p)
            // At p 0 the panel is shifted from destination onto the anchor's top-left; the shift
            // shrinks to zero by p 1.
            translationX = ((anchor?.left ?: destination.x) - destination.x) * (1f - p)
            translationY = ((anchor?.top ?: destination.y) - destination.y) * (1f - p)
            // Fully opaque from p 1/3 onward.
            alpha = (p * 3f).coerceIn(0f, 1f)
        } else if (kind == "dialog") {
            scaleX = 0.94f + 0.06f * p
            scaleY = scaleX
            alpha = p
        } else {
            // Other kinds slide up from one full panel height below.
            translationY = size.height * (1f - p)
        }
    }
}

internal fun Modifier.liquidPlayer(
    origin: Rect?,
    entry: State<Float>,
    exit: NativeStageExit,
    exitProgress: State<Float>,
    visible: Boolean = true,
    artwork: PlayerArtworkAnchor? = null,
): Modifier = graphicsLayer {
    // When exitProgress reaches 1 during an active exit, the phase falls to 0.
    val phase = entry.value * if (exit.active) 1f - exitProgress.value else 1f
    val p = phase.coerceIn(0f, 1f)
    // With an origin, alpha hits 1 at p 1/12, so the morph is opaque almost throughout.
    alpha = when {
        !visible -> 0f
        origin == null -> p
        else -> (liquidReveal(p, 0f) * 12f).coerceAtMost(1f)
    }
    transformOrigin = TransformOrigin(0f, 0f)
    if (origin != null) {
        val value = playerTransform(origin, artwork?.bounds, size, p)
        scaleX = value.scale
        scaleY = value.scale
        translationX = value.translation.x
        translationY = value.translation.y
        // Clipping to the rounded shape only while not fully open; radius is scaled by density
        // into pixels.
        clip = p < 0.9999f
        shape = RoundedCornerShape(value.radius * density)
    } else {
        // Without an origin rect there is no transform source; use a plain fade and rise.
        scaleX = 1f
        scaleY = 1f
        translationX = 0f
        translationY = 32.dp.toPx() * (1f - p)
        clip = false
    }
}
