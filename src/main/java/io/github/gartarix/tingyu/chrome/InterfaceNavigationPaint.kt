/*
 * Builds the colour filter that pulls navigation icons toward an accent by weight, using a
 * lighting filter for the classic style and a tint otherwise.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.lerp

fun InterfacePalette.navigationPaint(
    accent: Color,
    weight: Float,
): ColorFilter {
    return if (InterfaceThemes.resolve(style) == "classic") {
        // Each channel becomes source × (1 − weight) + accent × weight, so weight 0.5 averages the
        // two and 1 gives pure accent.
        ColorFilter.lighting(
            multiply = Color(1f - weight, 1f - weight, 1f - weight),
            add = Color(accent.red * weight, accent.green * weight, accent.blue * weight),
        )
    } else {
        // The tint replaces the icon pixels with a single colour taken between the palette's icon
        // colour and the accent.
        ColorFilter.tint(lerp(icon, accent, weight))
    }
}
