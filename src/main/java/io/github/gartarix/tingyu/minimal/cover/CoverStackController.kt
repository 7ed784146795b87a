package io.github.gartarix.tingyu.minimal.cover

import kotlin.math.abs
import kotlin.math.sign

/** What the stack gesture asks of the player: may it go, and what to do on lock, release or cancel. */
interface CoverStackController {
    fun canGo(direction: DragDirection): Boolean
    fun onGestureLocked(direction: DragDirection, blocked: Boolean)
    fun onGestureCancel()
    /** False refuses the commit, and the gesture springs back. */
    fun onGestureCommit(direction: DragDirection, vx: Float, vy: Float): Boolean
    fun onGestureSpring()
}

/** Damped offset: follows [value] at first and approaches [max] without reaching it. */
fun rubberBand(value: Float, max: Float): Float {
    if (max <= 0f) return 0f
    return sign(value) * max * (1f - 1f / (abs(value) * 0.55f / max + 1f))
}

/**
 * Where the moving card's edge ends a commit: NEXT throws the front card off the left edge, further
 * and along the release's vertical drift the faster it was flung; PREV lands the returning card in
 * place.
 */
internal fun exitTarget(direction: DragDirection, vx: Float, vy: Float, width: Float, inertia: Float): Pair<Float, Float> {
    if (direction == DragDirection.PREV) return 0f to 0f
    val x = -(width * 1.2f + abs(vx).coerceAtMost(4000f) * 0.04f * inertia)
    val y = (vy * 0.12f * inertia).coerceIn(-width * 0.5f, width * 0.5f)
    return x to y
}
