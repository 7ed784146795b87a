/*
 * Turns a trail strength into a multiplier: zero, unchanged, or 1.9 times.
 */
package io.github.gartarix.tingyu.minimal.cover

enum class CoverTrailLevel {
    OFF,
    SOFT,
    STRONG;

    fun scale(strength: Float): Float = when (this) {
        OFF -> 0f
        SOFT -> strength
        STRONG -> strength * 1.9f
    }
}
