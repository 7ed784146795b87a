/*
 * Holds one grapheme's text and its start and end times in seconds.
 */
package io.github.gartarix.tingyu.minimal

data class MinimalGrapheme(
    val text: String,
    val startSec: Double,
    val endSec: Double,
)
