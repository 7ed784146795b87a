/*
 * Extrapolates a playing position by elapsed time, capped at 2.5 s and clamped to duration.
 */
package io.github.gartarix.tingyu.chrome

data class ChromeTimeline(
    val position: Double,
    val duration: Double,
    val playing: Boolean,
    val receivedAt: Long
) {
    fun at(now: Long) = (position + if (playing)
        (now - receivedAt).coerceIn(0L, 2_500L) / 1_000.0 else 0.0)
        .coerceIn(0.0, maxOf(0.0, duration))
}
