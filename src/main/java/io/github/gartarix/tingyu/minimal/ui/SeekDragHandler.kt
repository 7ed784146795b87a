/*
 * Maps horizontal drags across a seek bar to a playback position between 0 and duration. While
 * dragging, seeking is true and dragged holds the previewed position. onSeek runs only when the
 * drag ends, and a cancelled drag clears the preview without seeking.
 */
package io.github.gartarix.tingyu.minimal.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class SeekDragHandler(
    private val enabled: Boolean,
    private val duration: Double,
    private val seeking: MutableState<Boolean>,
    private val dragged: MutableState<Double?>,
    private val onSeek: (Double) -> Unit,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // When disabled, no gesture detection starts, so drags have no effect.
        if (!enabled) return
        // The position is x divided by width, times duration; with x at 150 on a 300 px bar and a
        // duration of 200, dragged becomes 100.
        detectDragGestures(
            onDragStart = { offset ->
                seeking.value = true
                dragged.value = ((offset.x / size.width).toDouble() * duration).coerceIn(0.0, duration)
            },
            onDragEnd = {
                dragged.value?.let(onSeek)
                dragged.value = null
                seeking.value = false
            },
            onDragCancel = { dragged.value = null; seeking.value = false },
            onDrag = { change, _ ->
                change.consume()
                dragged.value = ((change.position.x / size.width).toDouble() * duration).coerceIn(0.0, duration)
            },
        )
    }
}
