package io.github.gartarix.tingyu.minimal

/**
 * A grapheme-level view of a lyric line: each [MinimalGrapheme] carries its own text and
 * timing, and [text] is their concatenation. [EMPTY] holds no graphemes.
 */
class MinimalGraphemeTimeline(val graphemes: List<MinimalGrapheme>) {
    val text: String = graphemes.joinToString("") { it.text }

    val isEmpty: Boolean get() = graphemes.isEmpty()

    /** How many leading graphemes have been fully sung at [atSec].
     *  A grapheme is "sung" once [atSec] has reached its [MinimalGrapheme.endSec]. */
    fun sungCount(atSec: Double): Int {
        // A NaN or infinite time counts nothing as sung.
        if (atSec.isNaN() || atSec.isInfinite()) return 0
        var n = 0
        for (g in graphemes) {
            // The negated test counts a grapheme with a NaN endSec as sung instead of ending the
            // count.
            if (!(g.endSec > atSec)) n++ else break
        }
        return n
    }

    /** Overall [0..1] progress of the line, from the first grapheme's start to the last one's end. */
    fun progress(atSec: Double): Float {
        if (graphemes.isEmpty()) return 0f
        val start = graphemes.first().startSec
        val end = graphemes.last().endSec
        // These checks also catch end <= start, so the division below never sees a zero or
        // negative span.
        if (atSec <= start) return 0f
        if (atSec >= end) return 1f
        return ((atSec - start) / (end - start)).toFloat().coerceIn(0f, 1f)
    }

    /**
     * Continuous sweep position measured in graphemes-from-line-start:
     * `floor(sweep)` = fully-filled glyph count, `sweep % 1` = in-progress glyph fraction.
     *
     * EMPTY → 0 (nothing to highlight). Before the first grapheme → 0. After the last → size.
     */
    fun sungPosition(atSec: Double): Float {
        if (atSec.isNaN() || atSec.isInfinite() || graphemes.isEmpty()) return 0f
        var idx = 0
        for (g in graphemes) {
            if (atSec < g.startSec) return idx.toFloat() // before this grapheme (gap)
            if (atSec < g.endSec) {
                // The floor keeps the division finite for a zero-length grapheme.
                val dur = (g.endSec - g.startSec).coerceAtLeast(1e-6)
                // For example, index 2 spanning 1.0 to 1.5 at 1.25 gives 2.5.
                return idx + ((atSec - g.startSec) / dur).toFloat().coerceIn(0f, 1f)
            }
            idx++
        }
        return graphemes.size.toFloat() // past the last grapheme (post-line gap)
    }

    companion object {
        val EMPTY = MinimalGraphemeTimeline(emptyList())
    }
}
