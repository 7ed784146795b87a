/*
 * Loops forever marking every pointer change consumed, so it ends only when the enclosing
 * coroutine is cancelled.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** 持续消费所有指针事件。 */
internal suspend fun AwaitPointerEventScope.awaitPointerConsume() {
    while (true) {
        val event = awaitPointerEvent()
        event.changes.forEach { change -> change.consume() }
    }
}
