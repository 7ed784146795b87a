package io.github.gartarix.tingyu.chrome

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Routes the panel shell's own key events: ↓/↑ move focus among its
 * children; Escape closes. Returns true when the event is consumed.
 */
internal class TyMenuFrameKeyHandler(
    private val onClose: () -> Unit,
    private val focusManager: FocusManager,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up and other event types pass through unconsumed, so one Escape press closes only
        // once.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.Escape -> {
                onClose()
                true
            }
            // Consumed only if focus actually moved. At the first or last child, the event
            // propagates.
            Key.DirectionDown -> focusManager.moveFocus(FocusDirection.Next)
            Key.DirectionUp -> focusManager.moveFocus(FocusDirection.Previous)
            else -> false
        }
    }
}
