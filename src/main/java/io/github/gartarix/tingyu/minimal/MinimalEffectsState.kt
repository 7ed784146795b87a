/*
 * Holds effect settings as ten integer gains and nine float values, all zero by default.
 */
package io.github.gartarix.tingyu.minimal

data class MinimalEffectsState(
    val enabled: Boolean = false,
    val preset: String = "flat",
    val gains: List<Int> = List(10) { 0 },
    val effectValues: List<Float> = List(9) { 0f },
)
