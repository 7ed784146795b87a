/*
 * Maps fraction 0..1 to the scale and offset moving player artwork from the origin rect onto the
 * cover rect.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size

internal val LocalPlayerArtworkAnchor = staticCompositionLocalOf { PlayerArtworkAnchor() }

internal fun playerTransform(origin: Rect, cover: Rect?, size: Size, fraction: Float): PlayerTransform {
    val f = fraction.coerceIn(0f, 1f)
    // The fallback cover is a square 0.7 of the width wide, with its top 24% down.
    val target = cover?.takeIf { it.width > 0f && it.height > 0f } ?: Rect(
        size.width * .15f, size.height * .24f, size.width * .85f, size.height * .24f + size.width * .7f,
    )
    val initial = (origin.width / target.width).coerceIn(.01f, 1f)
    // At f=0 the target, scaled by initial, is centred on the origin; the offset shrinks to zero
    // at f=1.
    val start: Offset = (origin.center - target.center * initial) * (1f - f)
    return PlayerTransform(initial + (1f - initial) * f, start, (1f - f) * 32f)
}
