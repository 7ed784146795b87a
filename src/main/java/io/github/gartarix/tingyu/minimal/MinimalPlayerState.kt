package io.github.gartarix.tingyu.minimal

/** Single frozen publication of the player state. */
data class MinimalPlayerState(
    val playback: MinimalPlayback = MinimalPlayback(),
    val lyrics: MinimalLyrics = MinimalLyrics(),
    val controls: MinimalControls = MinimalControls(),
    val palette: MinimalPalette? = null,
    val revision: Long = 0L,
)
