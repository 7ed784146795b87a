/*
 * Maps an SVG viewBox onto a target width and height according to a preserveAspectRatio-style
 * aspect string, and parses viewBox text into numbers. parse builds the viewport, falling back to
 * the target size when the viewBox is unusable. placement then returns scaleX, scaleY, translateX
 * and translateY for drawing.
 */
package io.github.gartarix.tingyu.chrome

import kotlin.math.absoluteValue
import kotlin.math.max
import kotlin.math.min

internal data class SettingsSvgViewport(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val aspect: String = "xMidYMid meet",
) {
    /**
     * Returns [sx, sy, tx, ty]. For example, viewBox 0 0 100 50 drawn into 200x200 with the
     * default aspect gives scales 2 and 4; meet picks 2, freeHeight is 100, and YMid gives ty 50.
     */
    fun placement(width: Float, height: Float): FloatArray {
        val scaleX = width / this.width
        val scaleY = height / this.height
        if (aspect.trim() == "none") return floatArrayOf(
            scaleX, scaleY, -x * scaleX, -y * scaleY,
        )
        // With slice, the larger scale fills the target and crops the overflow; any other value
        // fits the whole viewBox with the smaller scale.
        val scale = if (aspect.contains("slice")) max(scaleX, scaleY) else min(scaleX, scaleY)
        val freeWidth = width - this.width * scale
        val freeHeight = height - this.height * scale
        // These local x and y shadow the properties, so the offsets below must use this.x and
        // this.y.
        val x = when { aspect.contains("xMin") -> 0f; aspect.contains("xMax") -> 1f; else -> .5f }
        val y = when { aspect.contains("YMin") -> 0f; aspect.contains("YMax") -> 1f; else -> .5f }
        return floatArrayOf(
            scale, scale,
            freeWidth * x - this.x * scale,
            freeHeight * y - this.y * scale,
        )
    }

    companion object {
        fun parse(viewBox: String, width: Float, height: Float, aspect: String): SettingsSvgViewport {
            val values = svgNumbers(viewBox)
            // A viewBox without exactly four numbers, or with a non-positive size, is replaced by
            // one at the origin sized to the target. That size is kept at least 1 so placement
            // never divides by zero.
            return if (values.size == 4 && values[2] > 0 && values[3] > 0) SettingsSvgViewport(
                values[0], values[1], values[2], values[3], aspect,
            ) else SettingsSvgViewport(
                0f, 0f,
                width.coerceAtLeast(1f),
                height.coerceAtLeast(1f),
                aspect,
            )
        }
    }
}

/**
 * Extracts every decimal or exponent number in order of appearance, dropping any that overflow to
 * infinity.
 */
fun svgNumbers(value: String): List<Float> =
    Regex("[-+]?(?:\\d*\\.\\d+|\\d+\\.?\\d*)(?:[eE][-+]?\\d+)?")
        .findAll(value)
        .mapNotNull { match ->
            match.value.toFloatOrNull()?.takeIf { it.absoluteValue <= Float.MAX_VALUE }
        }
        .toList()
