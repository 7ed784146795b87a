/*
 * Holds the active source's name and the script list, with busy, message and failure status; by
 * default there are no scripts and it is not busy.
 */
package io.github.gartarix.tingyu.minimal

data class MinimalLxState(
    val activeName: String = "平台原音源",
    val scripts: List<MinimalLxScript> = emptyList(),
    val busy: Boolean = false,
    val message: String = "",
    val failed: Boolean = false,
)
