/*
 * Immutable palette of six Int values plus a derived flag; data-class equality compares all seven.
 */
package io.github.gartarix.tingyu.minimal

data class MinimalPalette(
    val base: Int,
    val fieldPrimary: Int,
    val fieldSecondary: Int,
    val bloom: Int,
    val accent: Int,
    val lyricAccent: Int,
    val derived: Boolean,
)
