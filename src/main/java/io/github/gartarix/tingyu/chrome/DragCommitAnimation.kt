/*
 * Finishes a released swipe. A committed swipe slides the offset out, reports the track change and
 * springs back in from the opposite side; otherwise the offset just springs back to rest.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableFloatState

internal suspend fun dragCommitAnimation(
    commit: Boolean,
    surface: ChromeSurface,
    offset: Animatable<Float, AnimationVector1D>,
    next: Boolean,
    action: (String, Double) -> Unit,
    width: MutableFloatState,
) {
    // Example: with a width of 400 and a swipe toward next, the offset slides to -400, jumps to
    // +72 and springs to 0.
    if (commit && !surface.reducedMotion) {
        offset.animateTo(
            targetValue = if (next) -width.floatValue else width.floatValue,
            animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 900f),
        )
    }
    if (commit) action(if (next) "next" else "previous", 0.0)
    // Re-enter from the opposite side after a committed swipe
    offset.snapTo(if (commit && !surface.reducedMotion) (if (next) width.floatValue else -width.floatValue) * 0.18f else offset.value)
    // With reduced motion there is no slide-out, and the offset jumps straight to 0.
    if (surface.reducedMotion) offset.snapTo(0f)
    else offset.animateTo(0f, spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 650f))
    action("interactionEnd", 0.0)
}
