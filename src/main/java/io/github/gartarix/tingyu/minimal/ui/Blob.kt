/*
 * Describes one ellipse by its center, radii, color index, period and phase offset.
 */
package io.github.gartarix.tingyu.minimal.ui

internal data class Blob(
    val centerX: Float,
    val centerY: Float,
    val radiusX: Float,
    val radiusY: Float,
    val colorIndex: Int,
    val periodSec: Float,
    val phaseOffset: Float,
)
