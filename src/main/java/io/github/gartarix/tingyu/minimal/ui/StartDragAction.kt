/*
 * Starts a drag on a queue row. It writes the row's uid and index into the shared drag state and
 * seeds the offset, base and center values that the move action then updates on each drag step.
 */
package io.github.gartarix.tingyu.minimal.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import io.github.gartarix.tingyu.minimal.MinimalQueueItem

/**
 * 开始拖拽：记录被拖拽的条目与索引，并以条目当前的偏移和中心位置初始化拖拽状态。
 */
private class StartDragAction(
    /**
     * 被拖拽的队列条目。
     */
    private val item: MinimalQueueItem,
    /**
     * 条目在列表中的索引。
     */
    private val index: Int,
    /**
     * 队列列表的状态，用于读取可见条目的布局信息。
     */
    private val listState: LazyListState,
    /**
     * 正在拖拽的条目 uid。
     */
    private val dragUid: MutableState<String?>,
    /**
     * 拖拽开始时条目所在的列表索引。
     */
    private val dragFrom: MutableIntState,
    /**
     * 当前的放置目标索引。
     */
    private val dragTo: MutableIntState,
    /**
     * 拖拽累计的纵向位移。
     */
    private val dragOffset: MutableFloatState,
    /**
     * 拖拽开始时条目在列表中的偏移。
     */
    private val dragBase: MutableFloatState,
    /**
     * 拖拽条目中心的纵向位置。
     */
    private val pointerY: MutableFloatState
) : () -> Unit {
    override fun invoke() {
        dragUid.value = item.uid
        dragFrom.intValue = index
        // The target starts at the source index, so a drag that ends without finding a new target
        // gives from == to and no reorder.
        dragTo.intValue = index
        dragOffset.floatValue = 0f
        val current = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.key == item.uid }
        // The base is the row's current offset in the visible layout, or 0 if the row is not
        // visible.
        dragBase.floatValue = (current?.offset ?: 0).toFloat()
        // The starting center is base plus half the row height. For example, offset 120 and size
        // 60 give 150, which matches what the move action computes at zero offset.
        pointerY.floatValue = dragBase.floatValue + (current?.size ?: 0) / 2f
    }
}
