package io.github.gartarix.tingyu.minimal.cover

/**
 * Release velocity estimate. Keeps up to [CAPACITY] recent pointer samples,
 * pruned to [windowMs], and at release derives a per-second velocity from
 * the samples of the last 110 ms, fading it out when the last sample is stale.
 */
internal class ReleaseVelocity(
    private val windowMs: Long = 100L,
) {
    private val times = LongArray(CAPACITY)
    private val xs = FloatArray(CAPACITY)
    private val ys = FloatArray(CAPACITY)
    private var count = 0

    fun clear() { count = 0 }

    fun add(timeMs: Long, x: Float, y: Float) {
        // When the buffer is full, the oldest sample is shifted out, so samples stay in time
        // order.
        if (count == CAPACITY) {
            for (i in 1 until CAPACITY) {
                times[i - 1] = times[i]; xs[i - 1] = xs[i]; ys[i - 1] = ys[i]
            }
            count = CAPACITY - 1
        }
        times[count] = timeMs; xs[count] = x; ys[count] = y
        count++
        while (count > 2 && timeMs - times[0] > windowMs) {
            for (i in 1 until count) {
                times[i - 1] = times[i]; xs[i - 1] = xs[i]; ys[i - 1] = ys[i]
            }
            count--
        }
    }

    fun velocity(nowMs: Long): Pair<Float, Float> {
        if (count < 2) return 0f to 0f
        val last = count - 1
        var first = last
        // Walks back to the oldest sample within 110 ms of the last one.
        while (first > 0 && times[last] - times[first - 1] <= 110L) first--
        val dt = (times[last] - times[first]).toFloat()
        if (dt <= 0f) return 0f to 0f
        val age = (nowMs - times[last]).toFloat()
        // Full strength up to 60 ms of age, then a linear fade to zero at 280 ms; age 170 gives
        // 0.5.
        val staleFade = if (age > 60f) (1f - (age - 60f) / 220f).coerceAtLeast(0f) else 1f
        // Pixels per ms times 1000 gives pixels per second: 30 px over 20 ms is 1500/s.
        val vx = (xs[last] - xs[first]) / dt * 1000f * staleFade
        val vy = (ys[last] - ys[first]) / dt * 1000f * staleFade
        return vx to vy
    }

    private companion object {
        const val CAPACITY = 8
    }
}
