/*
 * Holds the drag, commit and spring-back motion of a stack of cover cards as Compose state that
 * the UI reads each frame. Callers feed pointer positions through drag, end a gesture with
 * beginCommit or springBack, then call step once per frame until it returns false, and finally
 * install the settled cards with rest. Tweens drive progress and edge offset during a commit,
 * springs pull them back to zero during a spring-back. Each step also passes through measure,
 * which turns edge movement into a smoothed velocity, and writeTrail, which turns that speed into
 * trailAlpha. frameFor and ghostAt read this shared state to place cards and their streaks.
 */
package io.github.gartarix.tingyu.minimal.cover

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Drag-driven engine. State is advanced imperatively so every visual effect is readable
 * and deterministic in a snapshot test.
 */
class CoverStackState(spec: CoverStackSpec = CoverStackSpec()) {

    var spec: CoverStackSpec = spec
        private set
    var pxPerDp: Float = 1f
        private set
    var width: Float = 0f
        private set

    var phase by mutableStateOf(StackPhase.IDLE)
        private set
    var cards by mutableStateOf<List<CoverCard>>(emptyList())
        private set
    var progress by mutableFloatStateOf(0f)
        private set
    var edgeX by mutableFloatStateOf(0f)
        private set
    var edgeY by mutableFloatStateOf(0f)
        private set
    var motionEnabled: Boolean = true
    var trailAlpha by mutableFloatStateOf(0f)
        private set
    var velocityX: Float = 0f
        private set
    var velocityY: Float = 0f
        private set

    /** Invoked when a committed exit finishes. */
    var onCommitDone: (() -> Unit)? = null

    /** Invoked when a spring-back finishes. */
    var onSpringDone: (() -> Unit)? = null

    /**
     * Slot frames depend on spec and density, so they are rebuilt by updateSpec and setSize; until
     * setSize runs they are built with a density of 1.
     */
    private var frames: List<SlotFrame> = buildSlotFrames(spec, 1f)

    /**
     * Previous edge position, which measure compares against to get velocity; it is re-seeded
     * whenever a phase starts so the first sample does not read a jump.
     */
    private var lastEdgeX = 0f
    private var lastEdgeY = 0f

    /**
     * True only during a NEXT commit; it lets writeTrail hide the trail once the exiting card is
     * far off screen.
     */
    private var leaving = false
    /**
     * Tweens are used only in COMMIT and springs only in SPRING; all are cleared when a drag
     * starts, on rest and on cancel.
     */
    private var tweenP: Tween? = null
    private var tweenX: Tween? = null
    private var tweenY: Tween? = null
    private var springP: Spring? = null
    private var springX: Spring? = null
    private var springY: Spring? = null

    val animating: Boolean get() = phase != StackPhase.IDLE

    fun updateSpec(next: CoverStackSpec) {
        if (next == spec) return
        spec = next
        frames = buildSlotFrames(next, pxPerDp)
    }

    /**
     * Small changes are ignored: a width change under half a pixel with density within 0.001 skips
     * the rebuild, so 400 to 400.3 px does nothing.
     */
    fun setSize(widthPx: Float, density: Float) {
        val cardWidthDpChanged = abs(density - pxPerDp) > 0.001f
        if (abs(widthPx - width) < 0.5f && !cardWidthDpChanged) return
        width = widthPx
        pxPerDp = density
        frames = buildSlotFrames(spec, density)
    }

    fun applyCards(next: List<CoverCard>) {
        cards = next
    }

    fun drag(nextEdgeX: Float, nextEdgeY: Float, nextProgress: Float) {
        // Entering DRAG stops any running animation. Seeding the last position makes the first
        // measure see zero displacement, although the old velocity is kept and blended.
        if (phase != StackPhase.DRAG) {
            phase = StackPhase.DRAG
            tweenP = null
            tweenX = null
            tweenY = null
            springP = null
            springX = null
            springY = null
            lastEdgeX = nextEdgeX
            lastEdgeY = nextEdgeY
        }
        edgeX = nextEdgeX
        edgeY = nextEdgeY
        progress = nextProgress
        // Drag calls are measured as if one 60 Hz frame had passed.
        measure(16.7f)
        writeTrail()
    }

    fun beginCommit(
        direction: DragDirection,
        fromProgress: Float,
        fromX: Float,
        fromY: Float,
        velocityX: Float,
        velocityY: Float,
    ) {
        // With motion off the commit completes at once and onCommitDone fires inside this call.
        if (!motionEnabled) {
            progress = 1f
            edgeX = 0f
            edgeY = 0f
            trailAlpha = 0f
            phase = StackPhase.IDLE
            onCommitDone?.invoke()
            return
        }
        progress = fromProgress
        edgeX = fromX
        edgeY = fromY
        phase = StackPhase.COMMIT
        leaving = direction == DragDirection.NEXT
        val exit = exitTarget(direction, velocityX, velocityY, width, spec.inertia)
        val du = spec.exitDurationMs
        // Exits in the non-NEXT direction take 1.2 times longer, so 300 ms becomes 360 ms.
        val durationMs = if (direction == DragDirection.NEXT) du else du * 1.2f
        val remain = (1f - fromProgress)
        // Promotion time scales between 35% and 100% of promoteDurationMs by the progress left;
        // from 0.6, remain is 0.4 and the factor is 0.35 + 0.26 = 0.61.
        tweenP = Tween(fromProgress, 1f, spec.promoteDurationMs * (0.35f + 0.65f * remain))
        tweenX = Tween(fromX, exit.first, durationMs)
        tweenY = Tween(fromY, exit.second, durationMs)
        lastEdgeX = fromX
        lastEdgeY = fromY
    }

    fun springBack() {
        if (!motionEnabled) {
            progress = 0f
            edgeX = 0f
            edgeY = 0f
            trailAlpha = 0f
            phase = StackPhase.IDLE
            onSpringDone?.invoke()
            return
        }
        phase = StackPhase.SPRING
        // Each spring starts at the current value and is stepped toward 0 in step.
        springP = Spring(progress)
        springX = Spring(edgeX)
        springY = Spring(edgeY)
        lastEdgeX = edgeX
        lastEdgeY = edgeY
    }

    /**
     * Resets all motion, including velocity, without invoking either callback.
     */
    fun rest(nextCards: List<CoverCard>) {
        cards = nextCards
        progress = 0f
        edgeX = 0f
        edgeY = 0f
        velocityX = 0f
        velocityY = 0f
        trailAlpha = 0f
        leaving = false
        tweenP = null
        tweenX = null
        tweenY = null
        springP = null
        springX = null
        springY = null
        phase = StackPhase.IDLE
        lastEdgeX = 0f
        lastEdgeY = 0f
    }

    /**
     * Stops animation but leaves progress, edge, velocity and cards where they are, and fires no
     * callback.
     */
    fun cancel() {
        tweenP = null
        tweenX = null
        tweenY = null
        springP = null
        springX = null
        springY = null
        phase = StackPhase.IDLE
        trailAlpha = 0f
    }

    /**
     * Returns true while another frame is needed. Animations advance by at most 48 ms, while
     * measure gets the raw elapsed time so long stalls can damp velocity.
     */
    fun step(elapsedMs: Float): Boolean {
        val dt = min(48f, elapsedMs)
        when (phase) {
            StackPhase.IDLE -> return false
            StackPhase.DRAG -> {
                // Between drag calls the edge does not move, so each frame blends in a zero sample
                // and velocity shrinks to 55% of its value.
                measure(elapsedMs)
                writeTrail()
                return true
            }
            StackPhase.COMMIT -> {
                tweenP?.let { progress = it.step(dt) }
                tweenX?.let { edgeX = it.step(dt) }
                tweenY?.let { edgeY = it.step(dt) }
                measure(elapsedMs)
                writeTrail()
                // A missing tween counts as done.
                val finished = (tweenP?.done ?: true) && (tweenX?.done ?: true) && (tweenY?.done ?: true)
                if (finished) {
                    // Progress snaps to 1, but the edge stays at the exit target until rest clears
                    // it.
                    progress = 1f
                    phase = StackPhase.IDLE
                    onCommitDone?.invoke()
                    return false
                }
                return true
            }
            StackPhase.SPRING -> {
                springP?.let {
                    it.step(0f, dt)
                    progress = it.value
                }
                springX?.let {
                    it.step(0f, dt)
                    edgeX = it.value
                }
                springY?.let {
                    it.step(0f, dt)
                    edgeY = it.value
                }
                measure(elapsedMs)
                writeTrail()
                val settled = (springP?.settled(0f) ?: true) &&
                    (springX?.settled(0f) ?: true) &&
                    (springY?.settled(0f) ?: true)
                if (settled) {
                    progress = 0f
                    edgeX = 0f
                    edgeY = 0f
                    velocityX = 0f
                    velocityY = 0f
                    trailAlpha = 0f
                    phase = StackPhase.IDLE
                    onSpringDone?.invoke()
                    return false
                }
                return true
            }
        }
    }

    private fun measure(elapsedMs: Float) {
        // A gap over 70 ms is not trusted as a sample and only damps velocity by 0.4. Otherwise
        // the new px/s reading is blended 45% into the old value: moving 10 px in 16.7 ms reads
        // about 599 px/s, which lifts a zero velocity to about 270.
        if (elapsedMs > 70f) {
            velocityX *= 0.4f
            velocityY *= 0.4f
        } else if (elapsedMs > 0f) {
            val sx = (edgeX - lastEdgeX) / elapsedMs * 1000f
            val sy = (edgeY - lastEdgeY) / elapsedMs * 1000f
            velocityX = 0.55f * velocityX + 0.45f * sx
            velocityY = 0.55f * velocityY + 0.45f * sy
        }
        lastEdgeX = edgeX
        lastEdgeY = edgeY
    }

    private fun writeTrail() {
        if (!motionEnabled) {
            trailAlpha = 0f
            return
        }
        // Alpha rises linearly from 0 at 380 px/s to its base at 1600 px/s, scaled by the level:
        // at 990 px/s t is 0.5, and SOFT with strength 1 gives 0.1.
        val k = spec.trail.scale(spec.trailStrength)
        if (k <= 0f) {
            trailAlpha = 0f
            return
        }
        val speed = speed()
        if (speed < TRAIL_START_SPEED) {
            trailAlpha = 0f
            return
        }
        // An exiting card more than 1.05 widths from its slot shows no trail.
        if (leaving && hypot(edgeX, edgeY) > TRAIL_CUTOFF * width) {
            trailAlpha = 0f
            return
        }
        val t = ((speed - TRAIL_START_SPEED) / (TRAIL_FULL_SPEED - TRAIL_START_SPEED)).coerceIn(0f, 1f)
        trailAlpha = TRAIL_BASE_ALPHA * t * k
    }

    fun speed(): Float = hypot(velocityX, velocityY)

    /** Slot position of a card at the current progress, delayed by the card's lag. */
    fun slotFor(card: CoverCard): Float {
        // A lagged card waits until progress passes its lag, then catches up by the end: with lag
        // 0.2, progress 0.6 gives 0.5 and progress 0.1 gives 0.
        val p = if (card.lag > 0f) {
            max(0f, (progress - card.lag) / (1f - card.lag))
        } else {
            progress
        }
        return card.from + (card.to - card.from) * p
    }

    private val scratch = FloatArray(4)
    private val scratchGhost = FloatArray(3)

    /**
     * Interpolated card frame [x, y, scale, rotDeg] in slot space. Returns a shared
     * scratch array: read it before the next call.
     */
    fun frameFor(card: CoverCard): FloatArray {
        frameAt(frames, slotFor(card), scratch)
        // Only the moving card follows the edge offset. Its tilt grows with the offset and reaches
        // the full dragTilt at half the width, so with width 400 and edgeX 100 it tilts by half of
        // dragTilt.
        if (card.moving) {
            scratch[0] += edgeX
            scratch[1] += edgeY
            if (spec.dragTilt > 0f && width > 0f) {
                val tilt = (edgeX / (width * 0.5f)).coerceIn(-1f, 1f) * spec.dragTilt
                scratch[3] += tilt
            }
        }
        return scratch
    }

    /** One ghost streak offset [dx, dy, alpha], trailing opposite the motion. */
    fun ghostAt(index: Int, count: Int): FloatArray {
        // Streaks 0 to count-1 step outward in equal fractions up to 1. The full offset is
        // speed/100 px, capped at 30, so at 2000 px/s streak 1 of 4 sits 10 px behind.
        val frac = (index + 1).toFloat() / count
        val speed = speed()
        val ux = if (speed > 0.01f) -(velocityX / speed) else 0f
        val uy = if (speed > 0.01f) -(velocityY / speed) else 0f
        val distance = min(30f, speed * 0.01f)
        scratchGhost[0] = ux * distance * frac
        scratchGhost[1] = uy * distance * frac
        scratchGhost[2] = (trailAlpha * frac * 0.9f).coerceIn(0f, 1f)
        return scratchGhost
    }

    /** Engine snapshot for debug logging. */
    fun describe(): String {
        val cardStr = cards.joinToString(",") {
            // Keys are cut to 8 characters and the moving card is marked with an asterisk.
            it.songKey.take(8) + "@" + it.from + "->" + it.to + if (it.moving) "*" else ""
        }
        return "phase=$phase p=$progress edge=($edgeX,$edgeY) speed=${speed()} trail=$trailAlpha cards=$cardStr"
    }

    private companion object {
        const val TRAIL_BASE_ALPHA = 0.2f
        const val TRAIL_CUTOFF = 1.05f
        const val TRAIL_FULL_SPEED = 1600f
        const val TRAIL_START_SPEED = 380f
    }
}
