/*
 * Holds the sleep menu's integer position, width, maximum height and arrow offsets.
 */
package io.github.gartarix.tingyu.chrome

internal data class SleepMenuPlacement(
    val left: Int,
    val top: Int,
    val width: Int,
    val maxHeight: Int,
    val arrowLeft: Int,
    val arrowTop: Int,
)
