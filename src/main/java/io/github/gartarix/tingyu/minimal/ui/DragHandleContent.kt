/*
 * Supplies a queue row's drag handle as a composable lambda: the start, move and end callbacks go
 * to QueueDragHandle unchanged, and the shared dragUid state decides whether the handle is
 * enabled.
 */
package io.github.gartarix.tingyu.minimal.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 队列行的拖拽手柄内容。
 */
private class DragHandleContent(
    private val theme: QueueTheme,
    /**
     * 本行是否就是正在被拖拽的行。
     */
    private val dragged: Boolean,
    private val startDrag: () -> Unit,
    private val moveDrag: (Float) -> Unit,
    private val endDrag: () -> Unit,
    /**
     * 正在拖拽的条目 uid，未拖拽时为 null。
     */
    private val dragUid: MutableState<String?>
) : @Composable () -> Unit {
    /**
     * Reading dragUid.value inside the composable makes each handle recompose when a drag starts
     * or ends, so other rows switch off while one row drags.
     */
    @Composable
    override fun invoke() {
        // 没有拖拽进行中，或本行正在被拖拽时，手柄可用
        QueueDragHandle(
            theme,
            dragUid.value == null || dragged,
            startDrag,
            moveDrag,
            endDrag
        )
    }
}
