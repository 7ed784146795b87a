/*
 * One queue entry with its uid, song key, title and artist.
 */
package io.github.gartarix.tingyu.minimal

data class MinimalQueueItem(
    val uid: String,
    val songKey: String,
    val title: String,
    val artist: String,
)
