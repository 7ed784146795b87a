/*
 * Turns horizontal drags on a range control into step-snapped values and reports them through the
 * current action callback. It writes to shared Compose state, where value holds the number and
 * dragging marks an active drag. A drag reports phase 1.0 on start, 0.0 on each move, then 2.0
 * once on end or cancel. The dragging flag ensures that final report only follows a drag that
 * actually started.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.round

private class NativeSettingsDragHandler(
    private val control: SettingControl,
    private val dragging: MutableState<Boolean>,
    private val span: Float,
    private val value: MutableFloatState,
    private val latestAction: State<(String, String, Double) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Maps the horizontal pointer position onto the control's range, snapped to its step.
        fun updateValue(position: Float) {
            // Example: width 200, x 56, min 0, span 100, step 10 gives fraction 0.28, raw 28,
            // 28/10 rounds to 3, so the value is 30.
            val fraction = (position / size.width).coerceIn(0f, 1f)
            val raw = control.min + fraction * span
            value.floatValue = (
                if (control.step > 0) control.min + round((raw - control.min) / control.step) * control.step
                else raw
            ).coerceIn(control.min, control.max)
        }
        fun finish() {
            // Disabled controls never set dragging, so ending or cancelling their drags reports
            // nothing.
            if (dragging.value) {
                dragging.value = false
                latestAction.value(control.id, value.floatValue.toString(), 2.0)
            }
        }
        detectDragGestures(
            onDragStart = { offset ->
                if (!control.disabled) {
                    dragging.value = true
                    updateValue(offset.x)
                    latestAction.value(control.id, value.floatValue.toString(), 1.0)
                }
            },
            onDragEnd = { finish() },
            onDragCancel = { finish() },
            onDrag = { change, _ ->
                if (!control.disabled) {
                    // Consuming marks the move as handled for other pointer input handlers.
                    change.consume()
                    updateValue(change.position.x)
                    latestAction.value(control.id, value.floatValue.toString(), 0.0)
                }
            }
        )
    }
}
