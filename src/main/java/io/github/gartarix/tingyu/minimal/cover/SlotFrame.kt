/*
 * Holds one slot's position, scale and rotation as an immutable value with value-based equality.
 */
package io.github.gartarix.tingyu.minimal.cover

data class SlotFrame(
    val x: Float,
    val y: Float,
    val scale: Float,
    val rot: Float,
)
