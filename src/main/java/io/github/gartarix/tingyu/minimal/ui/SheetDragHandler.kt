/*
 * Turns vertical drags into a running offset: each move adds to dragY, a cancel zeroes it, and a
 * release passes the state to handleSheetDragEnd.
 */
package io.github.gartarix.tingyu.minimal.ui

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density

internal class SheetDragHandler(
    private val density: Density,
    private val onClose: () -> Unit,
    private val dragY: MutableFloatState,
    private val expanded: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectVerticalDragGestures(
            onDragEnd = {
                handleSheetDragEnd(
                    density = this@SheetDragHandler.density,
                    onClose = onClose,
                    dragOffset = dragY,
                    sheetFull = expanded,
                )
            },
            onDragCancel = { dragY.floatValue = 0f },
        ) { _, dragAmount ->
            dragY.floatValue += dragAmount
        }
    }
}
