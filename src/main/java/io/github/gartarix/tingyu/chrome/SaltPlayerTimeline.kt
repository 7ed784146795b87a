/*
 * Returns seven channel values at a time in milliseconds, read from the opening or the closing
 * table depending on the exit flag. sample finds the segment that contains the time and blends
 * each channel with cubic Hermite basis functions, taking the end tangents from slope. It then
 * clamps each channel between the segment's two keyframe values. Times outside the table return
 * the first or last row without its time column, and every call returns a new array.
 */
package io.github.gartarix.tingyu.chrome

/**
 * Keyframe tables (time in ms followed by seven channel values) sampled with
 * monotone cubic Hermite interpolation.
 */
object SaltPlayerTimeline {
    /**
     * Equals the time of the last opening row; from this time on, sample returns that row's
     * values.
     */
    const val EnterMs: Int = 980
    /**
     * Equals the time of the last closing row, where every channel reaches zero.
     */
    const val ExitMs: Int = 500

    /**
     * Column 0 holds the time and columns 1 to 7 the channels; times must strictly increase,
     * because sample and slope divide by time differences.
     */
    private val opening = arrayOf(
        floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f),
        floatArrayOf(34f, 0.158940f, 0.153846f, 0.153846f, 0.095238f, 0.383260f, 0.097046f, 0.275109f),
        floatArrayOf(67f, 0.389073f, 0.384615f, 0.384615f, 0.333333f, 0.762115f, 0.268636f, 0.615721f),
        floatArrayOf(100f, 0.584437f, 0.615385f, 0.615385f, 0.571429f, 0.920705f, 0.448664f, 0.825328f),
        floatArrayOf(133f, 0.728477f, 0.769231f, 0.769231f, 0.714286f, 0.977974f, 0.607595f, 0.925764f),
        floatArrayOf(167f, 0.822848f, 0.846154f, 0.846154f, 0.809524f, 0.991189f, 0.732771f, 0.965066f),
        floatArrayOf(200f, 0.885762f, 0.923077f, 0.923077f, 0.857143f, 0.995595f, 0.818565f, 0.986900f),
        floatArrayOf(233f, 0.925497f, 0.923077f, 0.923077f, 0.904762f, 0.995595f, 0.880450f, 0.995633f),
        floatArrayOf(268f, 0.947020f, 0.923077f, 1.000000f, 0.952381f, 0.995595f, 0.914205f, 0.995633f),
        floatArrayOf(301f, 0.966887f, 1.000000f, 1.000000f, 0.952381f, 1.000000f, 0.943741f, 1.000000f),
        floatArrayOf(333f, 0.978477f, 1.000000f, 1.000000f, 0.952381f, 1.000000f, 0.963432f, 1.000000f),
        floatArrayOf(367f, 0.986755f, 1.000000f, 1.000000f, 1.000000f, 1.000000f, 0.977496f, 1.000000f),
        floatArrayOf(401f, 0.991722f, 1.000000f, 1.000000f, 1.000000f, 1.000000f, 0.985935f, 1.000000f),
        floatArrayOf(434f, 0.995033f, 1.000000f, 1.000000f, 1.000000f, 1.000000f, 0.991561f, 1.000000f),
        floatArrayOf(467f, 0.995033f, 1.000000f, 1.000000f, 1.000000f, 1.000000f, 0.994374f, 1.000000f),
        floatArrayOf(499f, 0.996689f, 1.000000f, 1.000000f, 1.000000f, 1.000000f, 0.997187f, 1.000000f),
        floatArrayOf(533f, 0.998344f, 1.000000f, 1.000000f, 1.000000f, 1.000000f, 0.997187f, 1.000000f),
        floatArrayOf(566f, 1.000000f, 1.000000f, 1.000000f, 1.000000f, 1.000000f, 1.000000f, 1.000000f),
        floatArrayOf(600f, 1.000000f, 1.000000f, 1.000000f, 1.000000f, 1.000000f, 1.000000f, 1.000000f),
        floatArrayOf(980f, 1.000000f, 1.000000f, 1.000000f, 1.000000f, 1.000000f, 1.000000f, 1.000000f),
    )

    /**
     * Runs from all channels at 1 down to all at 0.
     */
    private val closing = arrayOf(
        floatArrayOf(0f, 1f, 1f, 1f, 1f, 1f, 1f, 1f),
        floatArrayOf(24f, 0.956954f, 1f, 1f, 0.952381f, 0.995595f, 0.928270f, 0.995633f),
        floatArrayOf(57f, 0.741722f, 0.769231f, 0.769231f, 0.714286f, 0.977974f, 0.624473f, 0.934498f),
        floatArrayOf(90f, 0.516556f, 0.538462f, 0.538462f, 0.476190f, 0.881057f, 0.382560f, 0.759825f),
        floatArrayOf(123f, 0.350993f, 0.384615f, 0.384615f, 0.285714f, 0.713656f, 0.239100f, 0.567686f),
        floatArrayOf(155f, 0.235099f, 0.230769f, 0.230769f, 0.190476f, 0.533040f, 0.150492f, 0.397380f),
        floatArrayOf(188f, 0.157285f, 0.153846f, 0.153846f, 0.095238f, 0.378855f, 0.095640f, 0.270742f),
        floatArrayOf(221f, 0.105960f, 0.076923f, 0.076923f, 0.047619f, 0.255507f, 0.059072f, 0.183406f),
        floatArrayOf(255f, 0.072848f, 0.072848f, 0.072848f, 0.072848f, 0.171806f, 0.037975f, 0.117904f),
        floatArrayOf(288f, 0.043046f, 0.043046f, 0.043046f, 0.043046f, 0.114537f, 0.025316f, 0.078603f),
        floatArrayOf(321f, 0.023179f, 0.023179f, 0.023179f, 0.023179f, 0.074890f, 0.015471f, 0.048035f),
        floatArrayOf(354f, 0.011589f, 0.011589f, 0.011589f, 0.011589f, 0.048458f, 0.009845f, 0.030568f),
        floatArrayOf(386f, 0.006623f, 0.006623f, 0.006623f, 0.006623f, 0.030837f, 0.007032f, 0.021834f),
        floatArrayOf(420f, 0.003311f, 0.003311f, 0.003311f, 0.003311f, 0.022026f, 0.004219f, 0.013100f),
        floatArrayOf(500f, 0f, 0f, 0f, 0f, 0f, 0f, 0f),
    )

    fun sample(ms: Float, exit: Boolean = false): FloatArray {
        val timeline = if (exit) closing else opening
        // copyOfRange drops the time column and returns a copy, so callers cannot change the
        // table.
        if (ms <= 0f) return timeline.first().copyOfRange(1, 8)
        if (ms >= timeline.last()[0]) return timeline.last().copyOfRange(1, 8)
        // Linear scan: the first row whose time is at or after ms ends the segment that is used.
        for (i in 0 until timeline.lastIndex) {
            val first = timeline[i]
            val second = timeline[i + 1]
            if (ms <= second[0]) {
                // Segment-local parameter in (0, 1]: for example, ms = 50 in the opening table
                // lies between 34 and 67, so u = 16/33 ≈ 0.485.
                val u = (ms - first[0]) / (second[0] - first[0])
                // Tangents from slope are per millisecond, so they are multiplied by the segment
                // length; the clamp keeps each channel within the segment's endpoint values.
                return FloatArray(7) { channel ->
                    val p = channel + 1
                    ((2f * u * u * u - 3f * u * u + 1f) * first[p] +
                        (u * u * u - 2f * u * u + u) * (second[0] - first[0]) * slope(timeline, i, p) +
                        (-2f * u * u * u + 3f * u * u) * second[p] +
                        (u * u * u - u * u) * (second[0] - first[0]) * slope(timeline, i + 1, p))
                        .coerceIn(minOf(first[p], second[p]), maxOf(first[p], second[p]))
                }
            }
        }
        // Reached only when no comparison matched, such as for a NaN time, because every
        // comparison with NaN is false.
        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }

    /** Fritsch–Carlson slope. Non-monotone/flat runs receive zero slope, so no overshoot is possible. */
    private fun slope(timeline: Array<FloatArray>, index: Int, channel: Int): Float {
        // The first and last keyframes get a zero tangent, so the curve starts and ends flat.
        if (index == 0 || index == timeline.lastIndex) return 0f
        val previous = timeline[index - 1]
        val current = timeline[index]
        val next = timeline[index + 1]
        val (h0, h1) = current[0] - previous[0] to next[0] - current[0]
        val (d0, d1) = (current[channel] - previous[channel]) / h0 to
            (next[channel] - current[channel]) / h1
        // A change of sign or a flat neighbour marks a local extremum or a plateau, which must
        // stay flat to keep the curve monotone.
        if (d0 * d1 <= 0f) return 0f
        val w0 = 2f * h1 + h0
        val w1 = h1 + 2f * h0
        // Weighted harmonic mean of the two secant slopes; with equal intervals it is 2 / (1/d0 +
        // 1/d1), so d0 = 0.01 and d1 = 0.03 give 0.015.
        return (w0 + w1) / (w0 / d0 + w1 / d1)
    }
}
