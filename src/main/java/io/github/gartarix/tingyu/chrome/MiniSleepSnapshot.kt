/*
 * Holds one sleep timer reading and counts it down locally: from stamps the reading with the
 * caller's now, and each formatter subtracts the time elapsed since then.
 */
package io.github.gartarix.tingyu.chrome

import org.json.JSONObject

internal data class MiniSleepSnapshot(
    val generation: Long = 0,
    val active: Boolean = false,
    val mode: String = "deadline",
    val waiting: Boolean = false,
    val duration: Long = 0,
    val remaining: Long = 0,
    val sampledAt: Long = 0
) {
    /**
     * Negative elapsed time is ignored and the result never drops below 0; inactive or waiting
     * timers report 0.
     */
    fun remainingAt(now: Long): Long =
        if (active && !waiting) (remaining - (now - sampledAt).coerceAtLeast(0)).coerceAtLeast(0)
        else 0

    fun minutesAt(now: Long): String =
        if (!active || waiting) ""
        else {
            val left = remainingAt(now)
            // Anything under one minute still shows 1, so 59,000 ms gives 1′.
            if (left == 0L) "即将" else "${(left / 60_000).coerceAtLeast(1)}′"
        }

    fun clockAt(now: Long): String {
        // Rounds up to whole seconds, so 1,001 ms shows 00:02 and 3,600,000 ms shows 1:00:00.
        val seconds = (remainingAt(now) + 999) / 1000
        return if (seconds >= 3600) "%d:%02d:%02d".format(
            seconds / 3600, seconds / 60 % 60, seconds % 60
        ) else "%02d:%02d".format(seconds / 60, seconds % 60)
    }

    companion object {
        fun from(value: JSONObject, now: Long): MiniSleepSnapshot =
            MiniSleepSnapshot(
                generation = value.optLong("generation"),
                active = value.optBoolean("active"),
                mode = value.optString("mode", "deadline"),
                waiting = value.optBoolean("waiting"),
                duration = value.optLong("durationMs"),
                remaining = value.optLong("remainingMs"),
                sampledAt = now
            )
    }
}
