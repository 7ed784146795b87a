/*
 * Turns vertical drags on a track into whole gain steps from -12 to 12, held in the shared
 * dragBaseGain state and reported through onChange on every change. A press jumps straight to the
 * gain under the finger, and later movement shifts it relative to that value. Both a finished and
 * a cancelled drag call onDragEnd.
 */
package io.github.gartarix.tingyu.minimal.ui

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.roundToInt

internal class BandFaderDragHandler(
    private val onDragStart: () -> Unit,
    private val trackPx: Float,
    private val onChange: (Int) -> Unit,
    private val dragBaseGain: MutableIntState,
    private val onDragEnd: () -> Unit,
) : PointerInputEventHandler {

    /**
     * Sub-step remainder carried between drag events, so slow drags still add up; for example, on
     * a 240 px track a 23 px downward move gives 2.3 steps, lowering gain by 2 and keeping 0.3.
     */
    private var dragSteps = 0f

    override suspend fun PointerInputScope.invoke() {
        detectVerticalDragGestures(
            onDragStart = { offset ->
                onDragStart()
                dragSteps = 0f
                // Top of the track maps to +12, bottom to -12.
                dragBaseGain.intValue = (((1f - (offset.y / trackPx).coerceIn(0f, 1f)) * 24f) - 12f).roundToInt()
                onChange(dragBaseGain.intValue)
            },
            onDragEnd = { onDragEnd() },
            onDragCancel = { onDragEnd() },
            onVerticalDrag = { change, dragAmount ->
                change.consume()
                dragSteps += dragAmount / trackPx * 24f
                val steps = dragSteps.roundToInt()
                dragSteps -= steps
                dragBaseGain.intValue = (dragBaseGain.intValue - steps)
                    .coerceIn(-12, 12)
                onChange(dragBaseGain.intValue)
            },
        )
    }
}
