package io.github.gartarix.tingyu.minimal.cover

/**
 * Easing curves for the cover-flip animation.
 */
enum class Easing {
    LINEAR,
    OUT_CUBIC,
    ;

    fun at(t: Float): Float = when (this) {
        LINEAR -> t
        // The curve starts fast and finishes slow: t = 0.5 gives 1 - 0.125 = 0.875.
        OUT_CUBIC -> 1f - (1f - t).let { it * it * it }
    }
}
