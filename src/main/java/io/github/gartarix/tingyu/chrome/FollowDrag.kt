package io.github.gartarix.tingyu.chrome

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState

// Dragging toward an unavailable track only moves with resistance
internal suspend fun followDrag(offset: Animatable<Float, AnimationVector1D>, allowed: Boolean, dx: MutableFloatState) {
    // If dx is -100 and there is no next track, the view moves only -22 px.
    offset.snapTo(if (allowed) dx.floatValue else dx.floatValue * 0.22f)
}
