/*
 * Immutable lyrics state; every field has a default, so a no-argument call yields an empty, idle
 * snapshot.
 */
package io.github.gartarix.tingyu.minimal

data class MinimalLyricsState(
    val title: String = "",
    val artist: String = "",
    val local: Boolean = false,
    val navi: Boolean = false,
    val sources: List<Pair<String, String>> = emptyList(),
    val selected: String = "",
    val offsetMs: Int = 0,
    val busy: Boolean = false,
    val message: String = "",
    val hasOnlineOverride: Boolean = false,
) {
    /**
     * Alias that simply returns selected.
     */
    val selectedSource: String get() = selected
}
