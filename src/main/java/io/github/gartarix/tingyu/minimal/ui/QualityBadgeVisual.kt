/*
 * Holds a badge's colours, its glyph and one label for each size tier.
 */
package io.github.gartarix.tingyu.minimal.ui

import androidx.compose.ui.graphics.Color

private data class QualityBadgeVisual(
  val bg: Color,
  val border: Color,
  val text: Color,
  val iconColor: Color,
  val glyph: QualityGlyph,
  val fullLabel: String,
  val compactLabel: String,
  val microLabel: String,
)
