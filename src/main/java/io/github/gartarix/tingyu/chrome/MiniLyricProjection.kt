/*
 * Bundles a minimal playback value with its lyrics; both default to freshly constructed instances.
 */
package io.github.gartarix.tingyu.chrome

import io.github.gartarix.tingyu.minimal.MinimalLyrics
import io.github.gartarix.tingyu.minimal.MinimalPlayback

internal data class MiniLyricProjection(
    val playback: MinimalPlayback = MinimalPlayback(),
    val lyrics: MinimalLyrics = MinimalLyrics(),
)
