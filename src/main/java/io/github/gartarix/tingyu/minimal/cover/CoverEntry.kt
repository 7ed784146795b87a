/*
 * Maps a MinimalTrack or a nullable NativePlaylist.Track to the key, title, artist and artwork the
 * cover stack uses, giving null when no song key exists.
 */
package io.github.gartarix.tingyu.minimal.cover

import io.github.gartarix.tingyu.minimal.MinimalTrack
import io.github.gartarix.tingyu.playback.NativePlaylist

data class CoverEntry(
    val songKey: String,
    val title: String,
    val artist: String,
    val artwork: String,
) {
    companion object {
        fun of(track: MinimalTrack): CoverEntry? =
            if (track.key.isEmpty()) null else CoverEntry(track.key, track.title, track.artist, track.artwork)

        /**
         * A null track and an empty songKey both yield null.
         */
        fun of(track: NativePlaylist.Track?): CoverEntry? =
            if (track == null || track.songKey.isEmpty()) {
                null
            } else {
                CoverEntry(track.songKey, track.title, track.artist, track.artwork)
            }
    }
}
