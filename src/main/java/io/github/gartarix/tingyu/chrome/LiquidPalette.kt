/*
 * Animates the palette between themes: when light, style or reduced changes, the effect publishes
 * a palette whose colors and gradients blend from the current snapshot toward the target, then
 * installs the target itself.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

@Composable
fun rememberLiquidPalette(
    light: Boolean,
    style: String,
    reduced: Boolean,
): InterfacePalette {
    val progress = remember { Animatable(1f) }
    val displayed = remember { mutableStateOf(InterfacePalette(light, style)) }
    // Reduced motion or identical snapshots skip the animation; a key change mid-animation cancels
    // this run, and the next run snapshots whatever palette is displayed, including a half-blended
    // one.
    LaunchedEffect(light, style, reduced) {
        val target = InterfacePalette(light, style)
        if (reduced || displayed.value.snapshotColors() == target.snapshotColors() &&
            displayed.value.snapshotGradients() == target.snapshotGradients()
        ) { displayed.value = target; progress.snapTo(1f); return@LaunchedEffect }
        val sc = displayed.value.snapshotColors()
        val tc = target.snapshotColors()
        val sg = displayed.value.snapshotGradients()
        val tg = target.snapshotGradients()
        // Progress must be reset before the blending palette is published, or its first frame
        // would read 1 and show the target.
        progress.snapTo(0f)
        displayed.value = InterfacePalette(light, style, { lerp(sc[it], tc[it], progress.value) }) { i -> blendGradient(sg[i], tg[i], progress.value) }
        progress.animateTo(1f, tween(TingYuMotion.ThemeMs, easing = TingYuMotion.emphasized))
        displayed.value = target
    }
    return displayed.value
}

internal fun blendGradient(from: List<Color>, to: List<Color>, fraction: Float): List<Color> {
    require(from.isNotEmpty() && to.isNotEmpty())
    val fromSegments = (from.size - 1).coerceAtLeast(1)
    val toSegments = (to.size - 1).coerceAtLeast(1)
    // Common segment count (lcm) so both gradients are sampled at the same stops.
    val resolution = fromSegments / gcd(fromSegments, toSegments) * toSegments
    return List(resolution + 1) { index ->
        val position = index / resolution.toFloat()
        val source = sample(from, position); val destination = sample(to, position)
        // A fraction outside 0..1 returns the endpoint sample instead of extrapolating.
        if (fraction <= 0f) source else if (fraction >= 1f) destination else lerp(source, destination, fraction)
    }
}

private fun gcd(a: Int, b: Int): Int = if (b == 0) a else gcd(b, a % b)

/**
 * Straight per-channel blend of the two neighbouring stops: 3 colors at position .75 give scaled
 * 1.5, halfway between colors[1] and colors[2]; position 1 or a single color gives local 0 and
 * returns a stop.
 */
private fun sample(colors: List<Color>, position: Float): Color { val scaled = position * (colors.size - 1); val index = scaled.toInt().coerceIn(0, colors.lastIndex); val next = colors[(index + 1).coerceAtMost(colors.lastIndex)]; val first = colors[index]; val local = scaled - index; if (local == 0f) return first; return Color(channel(local, first.red, next.red), channel(local, first.green, next.green), channel(local, first.blue, next.blue), channel(local, first.alpha, next.alpha)) }

private fun channel(f: Float, a: Float, b: Float) = a + (b - a) * f
