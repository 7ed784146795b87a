/*
 * Immutable audio-quality status record whose fields default to empty strings and false.
 */
package io.github.gartarix.tingyu.minimal

data class MinimalQualityState(
    val current: String = "",
    val currentLabel: String = "",
    val actual: String = "",
    val switching: Boolean = false,
    val error: String = "",
    val local: Boolean = false,
)
