/*
 * Lists four lyrics status values, declared in order LOADING, READY, NONE, STALE.
 */
package io.github.gartarix.tingyu.minimal

enum class MinimalLyricsStatus {
    LOADING,
    READY,
    NONE,
    STALE
}
