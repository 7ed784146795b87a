/*
 * Holds a track's text fields and millisecond duration, empty by default.
 */
package io.github.gartarix.tingyu.minimal

data class MinimalTrack(
    val key: String = "",
    val title: String = "",
    val artist: String = "",
    val album: String = "",
    val artwork: String = "",
    val durationMs: Long = 0L,
) {
    /**
     * A default-built track reports false here.
     */
    val present: Boolean get() = key.isNotEmpty()
}
