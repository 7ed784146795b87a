/*
 * Fixed control widths for the mini player row; the text gets whatever width is left.
 */
package io.github.gartarix.tingyu.chrome

internal data class MiniPlayerSpacing(
    val quality: Float,
    val moon: Float,
    val play: Float = 42f,
    val queue: Float,
    val art: Float = 34f,
    val gap: Float = 6f
) {
    fun textWidth(width: Float): Float =
        width - 12f - quality - moon - play - queue - art - gap
}
