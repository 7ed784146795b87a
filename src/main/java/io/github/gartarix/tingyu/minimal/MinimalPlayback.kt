/*
 * Anchored playback clock for one track that derives position, progress and lyric time at a given
 * elapsed-realtime instant. Every reading goes through positionMsAt, which bounds extrapolation
 * before handing off to PlaybackPositionClock.
 */
package io.github.gartarix.tingyu.minimal

import io.github.gartarix.tingyu.PlaybackPositionClock

data class MinimalPlayback(
    val track: MinimalTrack = MinimalTrack(),
    val playing: Boolean = false,
    val anchorPositionMs: Long = 0L,
    val anchorElapsedMs: Long = 0L,
    val playbackRate: Float = 1f,
    val source: MinimalClockSource = MinimalClockSource.NONE,
    val epoch: String = "",
    val maxExtrapolationMs: Long = Long.MAX_VALUE,
    val buffering: Boolean = false,
) {
    fun positionMsAt(nowElapsedMs: Long): Long {
        if (source == MinimalClockSource.NONE || !track.present) return 0L
        // Elapsed time is clamped to 0..maxExtrapolationMs. With anchor 10 000, now 16 000 and cap
        // 4 000, only 4 000 ms are added. A now before the anchor adds nothing.
        val elapsed = (nowElapsedMs - anchorElapsedMs).coerceIn(0L, maxExtrapolationMs)
        return PlaybackPositionClock.at(
            playing,
            anchorPositionMs,
            anchorElapsedMs,
            anchorElapsedMs + elapsed,
            track.durationMs,
            playbackRate,
        )
    }

    fun positionSecAt(nowElapsedMs: Long): Double = positionMsAt(nowElapsedMs) / 1000.0

    fun progressAt(nowElapsedMs: Long): Float {
        // Unknown or zero duration reports 0 progress instead of dividing by zero.
        if (track.durationMs <= 0L) return 0f
        return (positionMsAt(nowElapsedMs).toDouble() / track.durationMs)
            .toFloat()
            .coerceIn(0f, 1f)
    }

    fun lyricSecAt(nowElapsedMs: Long): Double = positionSecAt(nowElapsedMs)
}
