/*
 * Bundles scale, translation offset and corner radius into one comparable value.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.ui.geometry.Offset

data class PlayerTransform(val scale: Float, val translation: Offset, val radius: Float)
