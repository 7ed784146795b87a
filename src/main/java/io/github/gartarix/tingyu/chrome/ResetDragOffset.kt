package io.github.gartarix.tingyu.chrome

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * Springs the drag offset back to zero with Animatable's default spring.
 */
internal suspend fun resetDragOffset(offset: Animatable<Float, AnimationVector1D>) {
    offset.animateTo(0f)
}
