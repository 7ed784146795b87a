/*
 * Ends a drag gesture. It first captures the from and to indices, then resets every shared drag
 * value to its idle state, and only after that asks onReorder to move the item.
 */
package io.github.gartarix.tingyu.minimal.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * 结束拖拽：重置拖拽状态，起止索引有效且不同时调用 onReorder。
 */
private class EndDragAction(
    /**
     * 把条目从一个索引移到另一个索引。
     */
    private val onReorder: (Int, Int) -> Boolean,
    /**
     * 拖拽开始时条目所在的列表索引，-1 表示无。
     */
    private val dragFrom: MutableIntState,
    /**
     * 当前的放置目标索引，-1 表示无。
     */
    private val dragTo: MutableIntState,
    /**
     * 正在拖拽的条目 uid，未拖拽时为 null。
     */
    private val dragUid: MutableState<String?>,
    /**
     * 拖拽累计的纵向位移。
     */
    private val dragOffset: MutableFloatState,
    /**
     * 拖拽开始时条目在列表中的偏移。
     */
    private val dragBase: MutableFloatState,
    /**
     * 拖拽条目中心的纵向位置，-1 表示无。
     */
    private val pointerY: MutableFloatState
) : () -> Unit {
    override fun invoke() {
        // Both indices are read before the reset below, because the reset overwrites them with -1.
        val from = dragFrom.intValue
        val to = dragTo.intValue
        dragUid.value = null
        dragFrom.intValue = -1
        dragTo.intValue = -1
        dragOffset.floatValue = 0f
        dragBase.floatValue = 0f
        pointerY.floatValue = -1f
        // For example, from 2 and to 5 calls onReorder(2, 5). A drop where the drag started (3 to
        // 3), or one with no target (-1), changes nothing. The Boolean result is ignored.
        if (from >= 0 && to >= 0 && from != to) onReorder(from, to)
    }
}
