package io.github.gartarix.tingyu.chrome

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.abs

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

/**
 * Watches on the Initial pass without consuming, so a plain tap still reaches the item's click.
 * Past the touch slop the pill follows the finger (in items) and the moves are consumed, which
 * cancels the item's tap; lifting selects and navigates to the nearest item. A cancelled
 * gesture sends the pill back to the current selection.
 */
private suspend fun AwaitPointerEventScope.handleGesture(
    motion: LiquidNavMotion,
    extent: Float,
    reduced: Boolean,
    action: (String, Double) -> Unit,
    selected: () -> Int,
    vertical: Boolean,
) {
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    motion.press(normalizePoint(down.position), reduced)
    val tracker = VelocityTracker().apply { addPosition(down.uptimeMillis, down.position) }
    var start = axisComponent(vertical, down.position)
    var origin = 0f
    var dragging = false
    try {
        while (true) {
            val change = awaitPointerEvent(PointerEventPass.Initial).changes.firstOrNull { it.id == down.id } ?: break
            if (!change.pressed) {
                if (dragging) {
                    change.consume()
                    val index = motion.nearest()
                    motion.select(index, reduced)
                    action("navigate", index.toDouble())
                }
                motion.release(reduced)
                return
            }
            motion.movePointer(normalizePoint(change.position))
            tracker.addPosition(change.uptimeMillis, change.position)
            val along = axisComponent(vertical, change.position)
            if (!dragging && abs(along - start) > viewConfiguration.touchSlop) {
                dragging = true
                start = along
                origin = motion.value
                motion.startDrag()
            }
            if (dragging) {
                change.consume()
                val velocity = tracker.calculateVelocity()
                motion.dragTo(origin + (along - start) / extent, axisComponent(vertical, Offset(velocity.x, velocity.y)) / extent)
            }
        }
    } catch (e: CancellationException) {
        motion.cancel(selected(), reduced)
        throw e
    }
    motion.cancel(selected(), reduced)
}

private fun axisComponent(vertical: Boolean, offset: Offset): Float =
    if (vertical) offset.y else offset.x

/** Convert pixel coordinates into coordinates normalized by the input size. */
private fun AwaitPointerEventScope.normalizePoint(offset: Offset): Offset {
    // Sizes are floored at 1 so a zero-sized layout divides by 1 rather than yielding infinity or
    // NaN.
    val width = size.width.coerceAtLeast(1)
    val height = size.height.coerceAtLeast(1)
    return Offset(offset.x / width, offset.y / height)
}
