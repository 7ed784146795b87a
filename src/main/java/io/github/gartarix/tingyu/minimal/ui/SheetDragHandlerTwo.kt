/*
 * Adds vertical drag deltas to dragY and, on release, calls the handleSheetDragEnd form that takes
 * dragY and expanded as named arguments.
 */
package io.github.gartarix.tingyu.minimal.ui

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density

private class SheetDragHandlerTwo(
    private val density: Density,
    private val onClose: () -> Unit,
    private val dragY: MutableFloatState,
    private val expanded: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // detectVerticalDragGestures handles one gesture after another until this block's
        // coroutine is cancelled.
        detectVerticalDragGestures(
            onDragEnd = {
                handleSheetDragEnd(
                    density = density,
                    onClose = onClose,
                    dragY = dragY,
                    expanded = expanded,
                )
            },
            onDragCancel = { dragY.floatValue = 0f },
        ) { _, dragAmount ->
            dragY.floatValue += dragAmount
        }
    }
}
