/*
 * Turns horizontal drags on the mini player into track switches. The raw drag distance and the
 * width go into shared float states, and the drag is mirrored onto an animated offset. On release
 * the code decides whether to report next or previous. Each gesture is wrapped in interactionStart
 * and interactionEnd through the action callback.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * dx and width are shared with the launched animation helpers, which read them after this handler
 * writes them.
 */
private class ChromeMiniPlayerDragHandler(
    private val action: (String, Double) -> Unit,
    private val dx: MutableFloatState,
    private val width: MutableFloatState,
    private val surface: ChromeSurface,
    private val scope: CoroutineScope,
    private val offset: Animatable<Float, AnimationVector1D>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Width is captured at drag start and used both as the clamp range and as the slide-out
        // distance. Threshold example: a width of 400px gives 96px, which is below 72dp at 2x
        // density (144px), so 96px applies. On cancel, interactionEnd is sent at once; after a
        // release it is sent only when the animation finishes.
        detectHorizontalDragGestures(
            onDragStart = {
                dx.floatValue = 0f
                width.floatValue = size.width.toFloat()
                action("interactionStart", 0.0)
            },
            onDragEnd = {
                val next = dx.floatValue < 0f
                // Commit once the drag passes a quarter of the width, capped at 72dp
                val commit = !surface.disabled &&
                    (if (next) surface.canNext else surface.canPrevious) &&
                    abs(dx.floatValue) > min(width.floatValue * 0.24f, 72.dp.toPx())
                scope.launch { dragCommitAnimation(commit, surface, offset, next, action, width) }
            },
            onDragCancel = {
                scope.launch { resetDragOffset(offset) }
                action("interactionEnd", 0.0)
            },
            onHorizontalDrag = { change, delta ->
                change.consume()
                val nextDrag = dx.floatValue + delta
                val allowed = if (nextDrag < 0f) surface.canNext else surface.canPrevious
                dx.floatValue = nextDrag.coerceIn(-width.floatValue, width.floatValue)
                scope.launch { followDrag(offset, allowed, dx) }
            },
        )
    }
}
