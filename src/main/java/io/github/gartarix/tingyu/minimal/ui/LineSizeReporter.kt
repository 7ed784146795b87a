/*
 * Stores one line's height and measured size into shared arrays at a fixed index, and ignores the
 * position argument.
 */
package io.github.gartarix.tingyu.minimal.ui

internal class LineSizeReporter(
    private val lineIndex: Int,
    private val heights: FloatArray,
    private val measuredSizes: FloatArray,
) : (Float, Float, Float) -> Unit {
    override fun invoke(position: Float, height: Float, measuredSize: Float) {
        // An index that is negative or past the end is skipped. Only heights is bounds-checked.
        if (lineIndex >= 0) {
            if (lineIndex < heights.size) {
                heights[lineIndex] = height
                measuredSizes[lineIndex] = measuredSize
            }
        }
    }
}
