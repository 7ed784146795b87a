/*
 * Maps a position in the range 0 to 1 onto a palette by blending the two neighbouring colors, and
 * computes an ambient visibility that eases from 1 at PlaylistAmbientFadeStart down to 0 at
 * PlaylistAmbientFadeEnd. playlistAmbientCoverStops combines both into sorted gradient stops for
 * an ambient layer, with the stop alpha rising as visibility falls.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.ui.graphics.Color

val PlaylistBackgroundColors = InterfacePalette().backgrounds

const val PlaylistAmbientFadeStart = 0.28f

const val PlaylistAmbientFadeEnd = 0.9f

internal fun playlistBackgroundColor(
    position: Float,
    colors: List<Color> = PlaylistBackgroundColors,
): Color {
    require(colors.isNotEmpty())
    if (colors.size == 1) return colors.first()
    // With three colors and position 0.75, scaled is 1.5, start is 1 and fraction is 0.5, giving
    // the midpoint of colors[1] and colors[2].
    val scaled = position.coerceIn(0f, 1f) * colors.lastIndex
    // Capping at lastIndex - 1 keeps start + 1 in range, so position 1 gives the last pair with
    // fraction 1.
    val start = minOf(scaled.toInt(), colors.lastIndex - 1)
    val fraction = (scaled - start).coerceIn(0f, 1f)
    val lower = colors[start]
    val upper = colors[start + 1]
    // Per-channel linear blend between the neighbouring colors; the result is opaque.
    return Color(
        red = lower.red + (upper.red - lower.red) * fraction,
        green = lower.green + (upper.green - lower.green) * fraction,
        blue = lower.blue + (upper.blue - lower.blue) * fraction,
    )
}

internal fun playlistAmbientVisibility(position: Float): Float {
    val progress = ((position - PlaylistAmbientFadeStart) /
        (PlaylistAmbientFadeEnd - PlaylistAmbientFadeStart)).coerceIn(0f, 1f)
    // Smoothstep easing: progress 0.5 gives 0.5, and the slope is zero at both ends.
    val eased = progress * progress * (3f - 2f * progress)
    return 1f - eased
}

internal fun playlistAmbientCoverStops(
    viewportHeight: Float,
    ambientHeight: Float,
    colors: List<Color> = PlaylistBackgroundColors,
): Array<Pair<Float, Color>> {
    require(viewportHeight.isFinite() && viewportHeight > 0f &&
        ambientHeight.isFinite() && ambientHeight > 0f)
    val layoutFractions =
        (0..32).map { step -> step / 32f } + listOf(
            PlaylistAmbientFadeStart,
            PlaylistAmbientFadeEnd,
        )
    // Palette boundaries are converted into ambient fractions, so each joint between colors falls
    // exactly on a stop.
    val backgroundFractions =
        (1 until colors.lastIndex).map { index ->
            (index * viewportHeight / colors.lastIndex / ambientHeight)
                .coerceIn(0f, 1f)
        }
    val fractions = (layoutFractions + backgroundFractions)
        .distinct()
        .sorted()
    return fractions.map { fraction ->
        val localFraction = fraction * ambientHeight / viewportHeight
        fraction to
            playlistBackgroundColor(localFraction, colors).copy(
                alpha = 1f - playlistAmbientVisibility(fraction),
            )
    }.toTypedArray()
}
