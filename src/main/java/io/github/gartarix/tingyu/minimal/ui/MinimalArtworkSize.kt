/*
 * Passes a side length in pixels and the density scale factor to setSize.
 */
package io.github.gartarix.tingyu.minimal.ui

import androidx.compose.ui.unit.Density
import io.github.gartarix.tingyu.minimal.cover.CoverStackState

/** 把可用边长与当前 density 同步到叠层状态。 */
private fun applyArtworkSize(stack: CoverStackState, sidePx: Float, density: Density) {
    stack.setSize(sidePx, density.density)
}
