/*
 * Groups three integer color channels; no range is enforced on them.
 */
package io.github.gartarix.tingyu.minimal

data class Rgb(
    val r: Int,
    val g: Int,
    val b: Int,
)
