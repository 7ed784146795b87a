/*
 * Builds the glass-styled chrome of the interface in Jetpack Compose: a gesture modifier that
 * reports when each touch starts and ends, a color parser with a fallback, and a glass surface
 * modifier. The glass modifier chooses the ambient or classic palette and re-tints the spec for
 * that palette's style. It converts the spec's Dp values to pixels and renders blur, lens and
 * highlight through the backdrop library on Android 12 and up, with a flat translucent fill below
 * that. ChromeButton scales on press and records its root bounds into the ambient motion origin
 * before running its click handler. ChromeGlyph sends icon names to the player control or playback
 * mode icons and draws a placeholder for any other name.
 */
package io.github.gartarix.tingyu.chrome

import android.os.Build
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.backdrops.LayerBackdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.lens
import com.kyant.backdrop.effects.vibrancy
import com.kyant.backdrop.highlight.Highlight
import com.kyant.backdrop.highlight.HighlightStyle
import com.kyant.backdrop.shadow.InnerShadow
import com.kyant.backdrop.shadow.Shadow
import io.github.gartarix.tingyu.minimal.ui.PlaybackModeIcon
import io.github.gartarix.tingyu.minimal.ui.PlayerControlIcon

/**
 * Wrapped in a lambda so it can be passed as the shadow provider and dropped with takeIf when
 * decorations are off.
 */
private val ShadowDefault: () -> Shadow = { Shadow.Default }

/**
 * Listens on the Initial pass without consuming anything, so children such as clickable buttons
 * still get every event; action receives the event name and always 0.0 as its value.
 */
fun Modifier.chromeInteraction(action: (String, Double) -> Unit): Modifier = pointerInput(Unit) {
    awaitEachGesture {
        // requireUnconsumed = false lets the gesture start even when a child has already consumed
        // the down.
        awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        action("interactionStart", 0.0)
        try {
            do {
                // Waits for the next event on the same pass; the loop continues while at least one
                // pointer is still down and ends when the last one lifts.
                val event = awaitPointerEvent(PointerEventPass.Initial)
            } while (event.changes.any { it.pressed })
        } finally {
            // Runs from finally, so interactionEnd is also sent when the gesture coroutine is
            // cancelled, and each interactionStart is paired with an end.
            action("interactionEnd", 0.0)
        }
    }
}

/**
 * parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and throws on anything it cannot
 * read, which the catch turns into the fallback color.
 */
fun chromeColor(value: String, fallback: Color = Color.White): Color =
    try {
        Color(android.graphics.Color.parseColor(value))
    } catch (e: Exception) {
        fallback
    }

@Composable
fun Modifier.chromeGlass(
    backdrop: Backdrop,
    light: Boolean,
    radius: Dp = 28.dp,
    spec: ChromeGlassSpec = ChromeGlassPresets.active(),
    surfaceFill: Float = 1f,
    lensScale: Float = 1f,
    decorations: Boolean = true,
    pressPoint: () -> Offset? = { null },
    exportedBackdrop: LayerBackdrop? = null,
    // Adopt the ambient interface palette only when its lightness matches; otherwise use the classic palette.
    interfaceTheme: Boolean = true,
): Modifier {
    // Example: light = true while the ambient palette is dark gives the classic light palette, so
    // the glass never takes colors meant for the opposite lightness.
    val palette = if (interfaceTheme && light == LocalInterfacePalette.current.light) {
        LocalInterfacePalette.current
    } else {
        InterfacePalette(light, "classic")
    }
    val interfaceStyle = palette.style
    // Remembered per spec and style, so the re-tinted copy is rebuilt only when one of them
    // changes, not on every recomposition.
    val material = remember(spec, interfaceStyle) { spec.interfaceMaterial(interfaceStyle) }
    val reflectionColor = palette.glassReflection
    val shape = RoundedCornerShape(radius)
    // Below Android 12 the function returns this simpler modifier and none of the backdrop setup
    // runs, so pressPoint, lensScale, decorations and exportedBackdrop have no effect on that
    // path.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
        // Without backdrop effects, fall back to a translucent fill with a thin reflective border.
        return background(
            color = if (light) {
                // surfaceFill scales the spec alpha and coerceIn clamps it; for example, 0.8 times
                // a surfaceFill of 1.5 gives 1.2, which is clamped to 1.
                palette.glassFallback.copy(
                    alpha = (material.fallbackLightAlpha * surfaceFill).coerceIn(0f, 1f),
                )
            } else {
                palette.glassFallback.copy(
                    alpha = (material.fallbackDarkAlpha * surfaceFill).coerceIn(0f, 1f),
                )
            },
            shape = shape,
        ).border(
            width = 0.7.dp,
            color = reflectionColor.copy(alpha = if (light) 0.26f else 0.15f),
            shape = shape,
        )
    }
    val density = LocalDensity.current
    val blurPx = with(density) { material.blur.toPx() }
    // lensScale multiplies both lens values before they are converted to pixels, so a lensScale of
    // 0 makes both zero and the lens branch below is skipped.
    val lensHeightPx = with(density) { (material.lensHeight * lensScale).toPx() }
    val lensAmountPx = with(density) { (material.lensAmount * lensScale).toPx() }
    // Animates the surface color over 320 ms when light or surfaceFill changes, or jumps at once
    // when reduced liquid motion is on.
    val measuredSurface by animateColorAsState(
        targetValue = material.surface(light = light, fill = surfaceFill),
        animationSpec = tween(if (LocalLiquidReduced.current) 0 else 320),
        label = "glass-surface",
    )
    // Sets only the color of the inner shadow; InnerShadow also receives material.innerShadowAlpha
    // as its own alpha.
    val opticalTint = if (light) {
        palette.opticalShadow.copy(alpha = 0.16f)
    } else {
        palette.opticalShadow.copy(alpha = 0.55f)
    }
    // On Android 12, where the lens branch below is skipped, the rim highlight is drawn at 62% of
    // the spec alpha; for example, 0.5 becomes 0.31.
    val lensHighlightAlpha = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        material.highlightAlpha
    } else {
        material.highlightAlpha * 0.62f
    }
    return drawBackdrop(
        backdrop = backdrop,
        shape = { shape },
        effects = {
            vibrancy()
            blur(blurPx)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                lensHeightPx > 0f && lensAmountPx > 0f
            ) {
                // Pad by the blur plus the lens height so the refraction has source pixels at the edge.
                padding = blurPx + lensHeightPx
                lens(
                    refractionHeight = lensHeightPx,
                    refractionAmount = lensAmountPx,
                    depthEffect = material.depthEffect,
                )
            } else {
                // Without a lens, only the blur radius has to be covered by padding.
                padding = blurPx
            }
        },
        highlight = { Highlight(material.highlightWidth, material.highlightWidth / 2f, lensHighlightAlpha, HighlightStyle.Default) }.takeIf { decorations },
        shadow = ShadowDefault.takeIf { decorations },
        innerShadow = {
            InnerShadow(
                radius = material.innerShadowRadius,
                offset = DpOffset(0.dp, (-2).dp),
                color = opticalTint,
                alpha = material.innerShadowAlpha,
            )
        }.takeIf { decorations },
        exportedBackdrop = exportedBackdrop,
        onDrawSurface = {
            drawRect(measuredSurface)
            if (decorations) {
                // An ambientAlpha of 0 skips the sheen. Otherwise the gradient fades from
                // ambientAlpha at the top to 30% of it at a third of the height and to nothing at
                // the bottom. BlendMode.Plus means it can only brighten the surface.
                if (material.ambientAlpha > 0f) {
                    drawRect(
                        brush = Brush.verticalGradient(
                            0.00f to reflectionColor.copy(alpha = material.ambientAlpha),
                            0.34f to reflectionColor.copy(alpha = material.ambientAlpha * 0.30f),
                            1.00f to Color.Transparent,
                        ),
                        blendMode = BlendMode.Plus,
                    )
                }
                // pressPoint gives a position as a fraction of the surface, not in pixels; the
                // default returns null, which draws no specular spot.
                pressPoint()?.let { point ->
                    if (material.specularAlpha > 0f) {
                        // Example: a point of (0.5, 0.25) on a 200 × 56 px surface centers the
                        // spot at (100, 14).
                        val center = Offset(point.x * size.width, point.y * size.height)
                        // The radius is 2.2 times the height, so a 56 px surface gets a 123.2 px
                        // spot that extends past its edges before fading to transparent.
                        val radius = size.height * 2.2f
                        drawCircle(
                            brush = Brush.radialGradient(
                                0.00f to reflectionColor.copy(alpha = material.specularAlpha),
                                0.50f to reflectionColor.copy(alpha = material.specularAlpha * 0.32f),
                                1.00f to Color.Transparent,
                                center = center,
                                radius = radius,
                            ),
                            radius = radius,
                            center = center,
                            blendMode = BlendMode.Plus,
                        )
                    }
                }
            }
        },
    )
}

/**
 * Re-tints the light and dark glass surfaces for non-classic interface styles,
 * keeping the original surface alphas.
 */
fun ChromeGlassSpec.interfaceMaterial(style: String): ChromeGlassSpec {
    // The resolved style is compared rather than the raw string, so any style that resolves to
    // classic returns the spec unchanged.
    if (InterfaceThemes.resolve(style) == "classic") return this
    // Only the two surface colors change; blur, lens, highlight and shadow values stay as they are
    // in the spec.
    return copy(
        lightSurface = InterfacePalette(light = true, style = style).glassSurface
            .copy(alpha = lightSurface.alpha),
        darkSurface = InterfacePalette(light = false, style = style).glassSurface
            .copy(alpha = darkSurface.alpha),
    )
}

@Composable
fun ChromeButton(
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    size: Dp = 44.dp,
    reduced: Boolean = false,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Shared with clickable below, so pressed tracks this button's own press state.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val motionOrigin = LocalMotionOrigin.current
    // Holds the latest root bounds from layout; the ambient motion origin receives them only when
    // the button is clicked.
    val captureBounds = remember { MotionOrigin() }
    // The button shrinks to 94% while pressed unless either the reduced flag or the ambient
    // reduced-motion setting is on.
    val target = if (pressed && !reduced && !LocalLiquidReduced.current) 0.94f else 1f
    val scale by animateFloatAsState(
        targetValue = target,
        animationSpec = spring(dampingRatio = 0.85f, stiffness = 900f),
        label = "press",
    )
    Box(
        modifier = modifier
            .size(size)
            .onGloballyPositioned { captureBounds.bounds = it.boundsInRoot() }
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
                // Disabled buttons draw at 35% opacity, and clickable ignores taps while enabled
                // is false.
                alpha = if (enabled) 1f else 0.35f
            }
            .semantics { contentDescription = label }
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                role = Role.Button,
            ) {
                // The bounds are recorded before onClick runs, so the motion origin is already set
                // when the click handler executes.
                motionOrigin.record(captureBounds.bounds)
                onClick()
            },
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

@Composable
fun ChromeGlyph(name: String, color: Color, modifier: Modifier = Modifier.size(24.dp)) {
    // Renames some names for the icon sets: next becomes skipForward, previous becomes skipBack,
    // repeat becomes all and off becomes order; the other listed names pass through unchanged.
    when (name) {
        "previous", "next", "play", "pause", "queue" ->
            PlayerControlIcon(if (name == "next") "skipForward" else if (name == "previous") "skipBack" else name, color, modifier)
        "repeat", "all", "off", "one", "order", "shuffle" ->
            PlaybackModeIcon(if (name == "repeat") "all" else if (name == "off") "order" else name, color, modifier)
        else -> LegacyGlyph(name, color, modifier)
    }
}

@Composable
private fun LegacyGlyph(name: String, color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(24.dp)) {
        // Drawing uses a 24-unit grid scaled to the smaller side; for example, a 48 px canvas
        // gives a unit of 2, so strokes are 4 px wide and the ring radius is 14 px.
        val unit = size.minDimension / 24f
        fun line(x1: Float, y1: Float, x2: Float, y2: Float) =
            drawLine(color, Offset(x1 * unit, y1 * unit), Offset(x2 * unit, y2 * unit), strokeWidth = 2 * unit, cap = StrokeCap.Round)
        // Fallback glyph for unknown names: a ring with a vertical bar.
        drawCircle(color, 7 * unit, Offset(12 * unit, 12 * unit), style = Stroke(2 * unit))
        line(12f, 5f, 12f, 15f)
    }
}
