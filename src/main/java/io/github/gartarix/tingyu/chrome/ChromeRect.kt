/*
 * Holds a chrome element's bounds and opacity.
 */
package io.github.gartarix.tingyu.chrome

data class ChromeRect(
    val left: Float, val top: Float, val width: Float, val height: Float, val alpha: Float)
