/*
 * Stores the last canvas and artwork coordinates and, once both are set and attached, republishes
 * the artwork's box in canvas space as observable state.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates

/** Tracks the artwork bounds in the canvas coordinate system. */
class PlayerArtworkAnchor {
    private var artwork: LayoutCoordinates? = null
    private var canvas: LayoutCoordinates? = null

    var bounds by mutableStateOf<Rect?>(null)
        private set

    fun canvas(value: LayoutCoordinates) {
        canvas = value
        refresh()
    }

    fun artwork(value: LayoutCoordinates) {
        artwork = value
        refresh()
    }

    private fun refresh() {
        val canvas = canvas ?: return
        val artwork = artwork ?: return
        // Passing false turns off clipping, so the full artwork box is kept; if either node is
        // detached, the previous bounds stay.
        if (canvas.isAttached && artwork.isAttached) bounds = canvas.localBoundingBoxOf(artwork, false)
    }
}
