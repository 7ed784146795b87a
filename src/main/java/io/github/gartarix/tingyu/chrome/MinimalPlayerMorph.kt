package io.github.gartarix.tingyu.chrome

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size

/**
 * One morph timeline for the chrome, the stage, the sections and the decorations, covering both
 * the entry and the exit pass.
 */
class MinimalPlayerMorph(
    val panel: Rect,
    val cover: Rect,
    val entry: State<Float>,
    val exit: NativeStageExit,
    val leaving: State<Float>,
    val reduced: Boolean,
) {
    /**
     * Reduced motion turns the whole morph off, so every modifier falls back to its resting state.
     */
    fun active(): Boolean = !reduced && (entry.value < 1f || exit.active)
    /**
     * The exit pass runs on a 500 ms clock and entry on a 980 ms clock; every ramp reads this
     * value.
     */
    fun elapsed(): Float = (if (exit.active) leaving.value * 500f
        else entry.value * 980f)

    fun channels(): FloatArray =
        SaltPlayerTimeline.sample(entry.value * 980f).let { e ->
            if (!exit.active) e else {
                // During exit each entry channel is multiplied by the matching exit channel. This
                // assumes both samples hold at least 7 values.
                val det = SaltPlayerTimeline.sample(leaving.value * 500f, true)
                FloatArray(7) { i -> e[i] * det[i] }
            }
        }

    fun panelBounds(size: Size): Rect {
        val c = channels()
        // Each edge moves from the panel toward the layer edge as its channel goes 0→1. For
        // example, left 40 at c[1]=0.5 gives 20.
        return Rect(panel.left * (1f - c[1]), panel.top * (1f - c[0]),
            panel.right + (size.width - panel.right) * c[2],
            panel.bottom + (size.height - panel.bottom) * c[3])
    }

    fun coverBounds(target: Rect): Rect {
        val c = channels()
        val center = Offset(cover.center.x + (target.center.x - cover.center.x) * c[4],
            cover.center.y + (target.center.y - cover.center.y) * c[5])
        val w = cover.width + (target.width - cover.width) * c[6]
        val h = cover.height + (target.height - cover.height) * c[6]
        return Rect(center - Offset(w / 2f, h / 2f), Size(w, h))
    }

    fun coverAlpha(): Float {
        if (exit.active) return 1f - ramp(380f, 500f)   // cover cross-fades out during reverse dissolve
        return 1f
    }

    /**
     * The mini view fades out over the first 35 entry ms and returns between 120 and 340 exit ms.
     */
    fun miniAlpha(): Float = (1f - enterRamp(0f, 35f)).let { fade -> if (exit.active) fade + (1f - fade) * ramp(120f, 340f) else fade }

    /** Shell alpha: rises over the first entry frames and drops again during the exit pass. */
    fun shellAlpha(): Float {
        val fadeIn = enterRamp(0f, 35f)                                // fades in at the start of entry
        return if (exit.active) fadeIn * (1f - ramp(140f, 380f)) else fadeIn   // fades out during exit
    }

    fun decorations(): Float = enterRamp(600f, 980f)
        .let { if (exit.active) it * (1f - ramp(0f, 100f)) else it }   // decorations dissolve early on reverse

    /** ramp 0→1 over an elapsed-ms range, eased */
    fun ramp(start: Float, end: Float): Float {
        // Smoothstep: u=0.25 gives 0.15625, and u=0.5 gives 0.5.
        val u = ((elapsed() - start) / (end - start)).coerceIn(0f, 1f)
        return u * u * (3 - 2 * u) // smoothstep
    }

    /** entry-only ramp over an entry-ms range, eased */
    private fun enterRamp(start: Float, end: Float): Float {
        // This always reads the entry clock, even during exit, so entry fades hold their reached
        // value then.
        val u = ((entry.value * 980f - start) / (end - start)).coerceIn(0f, 1f)
        return u * u * (3 - 2 * u)
    }

    fun sectionAlpha(role: String): Float {
        if (!active()) return 1f
        // Sections fade in on entry in a staggered order and fade out early on exit.
        val fadeIn = when (role) {
            "header"   -> enterRamp(75f, 190f)
            "controls" -> enterRamp(150f, 350f)   // appears last
            else       -> enterRamp(100f, 240f)
        }
        // Controls fade out faster than the other sections (120 vs 150 ms of exit).
        val fadeOut = if (exit.active) 1f - ramp(0f, if (role == "controls") 120f else 150f) else 1f
        return fadeIn * fadeOut
    }
}
