package io.github.gartarix.tingyu.chrome

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter

/** Pressed response tint for ordinary content rows. */
@Composable
fun pagePressTint(): Color = LocalInterfacePalette.current.pressTint

/**
 * Chrome press feel: a tint drawn behind the content in [shape] and/or a
 * slight scale towards [scaleTo] while pressed.
 */
@Composable
fun Modifier.chromePressed(
    source: InteractionSource,
    shape: Shape = RoundedCornerShape(14.dp),
    tint: Color = Color.Unspecified,
    scaleTo: Float = 1f,
): Modifier {
    val pressed = source.collectIsPressedAsState()
    val reduced = LocalLiquidReduced.current
    // Drives the tint only; the scale follows the spring below, so the two can fade at different
    // speeds. Keyed on source so a new source starts from zero.
    val responseTone = remember(source) { Animatable(0f) }

    // Sample the interaction lifecycle so touch and pointer presses snap
    // immediately while cancelled/released taps fade instead of disappearing.
    LaunchedEffect(source, reduced) {
        // collectLatest cancels a running fade when the next press arrives, so a quick re-tap
        // snaps back to full tint mid-fade.
        source.interactions
            .filter { it is PressInteraction }
            .collectLatest { press ->
                when (press) {
                    is PressInteraction.Press -> responseTone.snapTo(1f)
                    is PressInteraction.Release ->
                        responseTone.animateTo(0f, tween(if (reduced) 0 else 220))
                    is PressInteraction.Cancel ->
                        responseTone.animateTo(0f, tween(if (reduced) 0 else 70))
                }
            }
    }

    // With reduced motion the scale never leaves rest, while the tint still shows and clears
    // without a fade.
    val target = if (pressed.value && !reduced) 1f else 0f
    val p by
        animateFloatAsState(
            targetValue = target,
            animationSpec =
                spring(
                    dampingRatio = 0.62f,
                    stiffness = 1100f,
                ),
            label = "chrome-pressed",
        )
    return this
        .then(
            if (scaleTo != 1f) Modifier.graphicsLayer {
                // The spring is underdamped, so p can pass 1 and the scale briefly dips below
                // scaleTo. With scaleTo 0.93, p 0.5 gives 0.965.
                val s = 1f + (scaleTo - 1f) * p
                scaleX = s
                scaleY = s
            } else Modifier,
        )
        .then(
            if (tint != Color.Unspecified) Modifier.drawBehind {
                // Reading the value inside the draw block repaints on each frame without
                // recomposing.
                val response = responseTone.value
                // Skips drawing once the tint is practically invisible.
                if (response > 0.001f) {
                    // The tint's own alpha is the ceiling; response only scales it down.
                    drawOutline(shape.createOutline(size, layoutDirection, this), tint.copy(alpha = tint.alpha * response))
                }
            } else Modifier,
        )
}

/** Rows have no local scale; they get the page press tint on a rounded shape. */
@Composable
fun Modifier.chromeRowPressed(source: InteractionSource, corner: Dp = 14.dp): Modifier =
    chromePressed(source, RoundedCornerShape(corner), pagePressTint(), 1f)

/** Press feel with a small scale and no tint, for floating / icon buttons. */
@Composable
fun Modifier.chromeTapPressed(source: InteractionSource, scaleTo: Float = 0.93f): Modifier =
    chromePressed(source, scaleTo = scaleTo)

/** Remembers a [MutableInteractionSource] for use with the press modifiers. */
@Composable
fun rememberPressSource(): MutableInteractionSource =
    remember { MutableInteractionSource() }

/**
 * Click handler with the chrome press feel that records this element's bounds
 * in root into the current [LocalMotionOrigin] before the wrapped [onClick] fires.
 */
@Composable
fun Modifier.chromeClickable(
    enabled: Boolean = true,
    role: Role? = null,
    corner: Dp = 14.dp,
    scaleTo: Float = 1f,
    tint: Color? = null,
    onClick: () -> Unit,
): Modifier {
    // Shared by the press modifier and clickable. The null indication leaves the chrome feel as
    // the only press visual.
    val source = remember { MutableInteractionSource() }
    val motionOrigin = LocalMotionOrigin.current
    val originBounds = remember { MotionOrigin() }
    // An explicit tint wins. Otherwise unscaled rows get the page tint and scaled buttons get
    // none.
    val pageTint = tint ?: if (scaleTo == 1f) pagePressTint() else Color.Unspecified
    // Positioned before the scale layer, so the recorded bounds ignore the press scale.
    return this
        .onGloballyPositioned { originBounds.bounds = it.boundsInRoot() }
        .chromePressed(source, RoundedCornerShape(corner), pageTint, scaleTo)
        .clickable(
            interactionSource = source,
            indication = null,
            enabled = enabled,
            role = role,
            onClick = {
                motionOrigin.record(originBounds.bounds)
                onClick()
            },
        )
}
