package io.github.gartarix.tingyu.minimal

data class MinimalLyricLine(
    val startSec: Double = 0.0,
    val endSec: Double = 0.0,
    val text: String = "",
    val translation: String? = null,
    val words: List<MinimalLyricWord> = emptyList(),
) {
    /**
     * How much of the line is sung at [atSec], in [0..1].
     * Per-word when the line carries word timings, weighted by each word's character count and
     * interpolated inside the in-progress word; else a uniform sweep across the line span.
     */
    fun sungFraction(atSec: Double): Float {
        if (atSec <= startSec) return 0f
        if (atSec >= endSec) return 1f
        if (words.isNotEmpty()) {
            var sungVolume = 0.0
            for (w in words) {
                if (atSec >= w.endSec) {
                    sungVolume += w.text.length
                } else {
                    // A zero-length word adds nothing until atSec reaches its end, so the division
                    // never sees zero.
                    if (atSec > w.startSec && w.endSec > w.startSec) {
                        // For example, "abc" timed 2.0 to 3.0 at 2.5 adds 1.5.
                        sungVolume += w.text.length * (atSec - w.startSec) / (w.endSec - w.startSec)
                    }
                    // Words after the in-progress one count as unsung.
                    break
                }
            }
            val totalVolume = words.sumOf { it.text.length }
            // When every word has empty text, the uniform sweep below is used instead.
            if (totalVolume > 0) return (sungVolume / totalVolume).toFloat().coerceIn(0f, 1f)
        }
        val span = endSec - startSec
        if (span <= 0) return 1f
        return ((atSec - startSec) / span).toFloat().coerceIn(0f, 1f)
    }
}
