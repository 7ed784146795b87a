package io.github.gartarix.tingyu.minimal

/**
 * A single timed word within a lyric line, parsed from the row shape
 * `{ text, startTime, endTime }`.
 */
data class MinimalLyricWord(
    val text: String = "",
    val startSec: Double = 0.0,
    val endSec: Double = 0.0,
)
