/*
 * Bundles five colours and a float scrim into one immutable data value.
 */
package io.github.gartarix.tingyu.minimal.ui

import androidx.compose.ui.graphics.Color

internal data class QueueTheme(
    val surface: Color,
    val text: Color,
    val muted: Color,
    val accent: Color,
    val highlight: Color,
    val scrim: Float,
)
