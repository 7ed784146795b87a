/*
 * Opens a pointer event scope and consumes events until the input coroutine is cancelled.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.ui.input.pointer.PointerInputScope

/** 在指针事件作用域内持续消费事件。 */
internal suspend fun PointerInputScope.pointerConsumeHandler() {
    awaitPointerEventScope { awaitPointerConsume() }
}
