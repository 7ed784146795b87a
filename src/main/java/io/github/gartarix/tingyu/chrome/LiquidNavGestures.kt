package io.github.gartarix.tingyu.chrome

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput

/** Pointer gesture handling for the liquid nav bar. */
internal fun Modifier.liquidNavGestures(
    motion: LiquidNavMotion,
    vertical: Boolean,
    extent: Float,
    disabled: Boolean,
    reduced: Boolean,
    selected: () -> Int,
    action: (String, Double) -> Unit,
): Modifier =
    pointerInput(motion, vertical, extent, disabled, reduced) {
        // Disabled or zero-sized bars return at once, so no gesture is ever awaited or handled.
        if (disabled || extent <= 0f) return@pointerInput
        awaitEachGesture {
            handleGesture(motion, extent, reduced, action, selected, vertical)
        }
    }

private fun axisComponent(vertical: Boolean, offset: Offset): Float =
    if (vertical) offset.y else offset.x

/** Convert pixel coordinates into coordinates normalized by the input size. */
private fun PointerInputScope.normalizePoint(offset: Offset): Offset {
    // Sizes are floored at 1 so a zero-sized layout divides by 1 rather than yielding infinity or
    // NaN.
    val width = size.width.coerceAtLeast(1)
    val height = size.height.coerceAtLeast(1)
    return Offset(offset.x / width, offset.y / height)
}
