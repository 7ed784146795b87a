/*
 * Samples the web reader only when focused, active, overlay-free, on "stage" or exiting, with
 * readers.
 */
package io.github.gartarix.tingyu.chrome

object ChromeSamplingPolicy {
    fun webReader(
        route: String, exiting: Boolean, overlay: Boolean, active: Boolean,
        focused: Boolean, readers: Int
    ) = active && focused && !overlay && (route == "stage" || exiting) &&
        readers > 0
}
