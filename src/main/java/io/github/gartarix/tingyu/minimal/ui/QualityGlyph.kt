/*
 * The glyph shapes a quality badge can show, with NONE as the no-glyph choice.
 */
package io.github.gartarix.tingyu.minimal.ui

enum class QualityGlyph { NONE, BARS, SPARKLE, DISC, SWIRL }
