/*
 * Interpolates between two values over a duration in the same time unit as dt, clamping progress
 * to 0..1 and reshaping it with an easing curve.
 */
package io.github.gartarix.tingyu.minimal.cover

internal class Tween(var from: Float, var to: Float, durationMs: Float, private val easing: Easing = Easing.OUT_CUBIC) {
    var elapsed = 0f
        private set
    /**
     * The floor of 1 keeps step from dividing by zero.
     */
    var duration = durationMs.coerceAtLeast(1f)
    val done get() = elapsed >= duration

    fun step(dt: Float): Float {
        elapsed += dt
        val t = (elapsed / duration).coerceIn(0f, 1f)
        return from + (to - from) * easing.at(t)
    }
}
