package io.github.gartarix.tingyu.chrome

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.round

internal class SettingsSliderPointerInput(
    private val enabled: Boolean,
    private val min: Float,
    private val span: Float,
    private val onCommit: (Float) -> Unit,
    private val max: Float,
    private val step: Float,
    private val draftDelegate: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Disabled sliders return before detecting gestures, so taps do nothing.
        if (!enabled) {
            return
        }
        // With min 0 and span 10, a tap at x=75 on a 100-wide track gives 7.5 before quantizing.
        // The draft is set before onCommit.
        detectTapGestures(
            onTap = { offset ->
                // Map the tap's horizontal position onto [min, min + span].
                val fraction = (offset.x / size.width).coerceIn(0f, 1f)
                val value = settingsSliderQuantize(min, max, step, fraction * span + min)
                draftDelegate.floatValue = value
                onCommit(value)
            },
        )
    }
}

/** Snaps [value] to the nearest step counted from [min] (no snapping when step ≤ 0), then clamps to [min]..[max]. */
fun settingsSliderQuantize(min: Float, max: Float, step: Float, value: Float): Float =
    (if (step > 0f) min + round((value - min) / step) * step else value).coerceIn(min, max)
