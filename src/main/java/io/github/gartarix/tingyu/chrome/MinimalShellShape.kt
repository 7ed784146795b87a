/*
 * Gives the fixed rounded rectangle in bounds as the outline, whatever size it is measured at.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

internal class MinimalShellShape(
    val bounds: Rect,
    val radius: Float,
) : Shape {
    /**
     * The radius is capped at half the bounds' height. With a height of 40 and a radius of 30 it
     * becomes 20, a pill shape.
     */
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline.Rounded =
        Outline.Rounded(RoundRect(bounds, CornerRadius(radius.coerceAtMost((bounds.bottom - bounds.top) / 2f))))
}
