/*
 * Parses an SVG transform list into an Android `Matrix`. Each name(args) function is matched in
 * order and turned into its own matrix. That matrix is pre-concatenated, so the leftmost function
 * is applied to points last. Unknown names or missing arguments add the identity.
 */
package io.github.gartarix.tingyu.chrome

import android.graphics.Matrix

internal fun svgTransform(value: String): Matrix {
    val result = Matrix()
    Regex("([a-zA-Z]+)\\s*\\(([^)]*)\\)").findAll(value).forEach { match ->
        val values = svgNumbers(match.groupValues[2])
        // This starts as the identity, so a malformed function leaves the result unchanged.
        val next = Matrix()
        when (match.groupValues[1]) {
            "matrix" -> if (values.size == 6) {
                // SVG's a b c d e f fill the matrix column by column, while `setValues` takes
                // row-major order, hence rows a c e and b d f.
                next.setValues(floatArrayOf(
                    values[0], values[2], values[4],
                    values[1], values[3], values[5], 0f, 0f, 1f,
                ))
            }
            "translate" -> if (values.isNotEmpty()) next.setTranslate(values[0], values.getOrElse(1) { 0f })
            "scale" -> if (values.isNotEmpty()) next.setScale(values[0], values.getOrElse(1) { values[0] })
            "rotate" -> if (values.isNotEmpty()) next.setRotate(values[0], values.getOrElse(1) { 0f }, values.getOrElse(2) { 0f })
            "skewX" -> if (values.isNotEmpty()) next.setSkew(kotlin.math.tan(Math.toRadians(values[0].toDouble())).toFloat(), 0f)
            "skewY" -> if (values.isNotEmpty()) next.setSkew(0f, kotlin.math.tan(Math.toRadians(values[0].toDouble())).toFloat())
        }
        // For "translate(10) scale(2)", x maps to 2x + 10.
        result.preConcat(next)
    }
    return result
}
