/*
 * Handles each vertical drag step. It adds the step to the running offset, recomputes the dragged
 * row's center from the base offset recorded at drag start, and asks dropTargetIndex which index
 * lies under that center. All of its state is shared with the start and end drag actions.
 */
package io.github.gartarix.tingyu.minimal.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import io.github.gartarix.tingyu.minimal.MinimalQueueItem

/**
 * 拖拽移动：累加位移，更新条目中心位置，并据此计算放置目标索引。
 */
private class MoveDragAction(
    /**
     * 队列列表的状态，用于读取可见条目的布局信息。
     */
    private val listState: LazyListState,
    /**
     * 被拖拽的队列条目。
     */
    private val item: MinimalQueueItem,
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
    private val pointerY: MutableFloatState,
    /**
     * 当前的放置目标索引。
     */
    private val dragTo: MutableIntState
) : (Float) -> Unit {
    override fun invoke(delta: Float) {
        // Deltas are summed here, so each call supplies only the movement since the previous call.
        dragOffset.floatValue += delta
        val visible = listState.layoutInfo.visibleItemsInfo
        val currentVisible = visible.firstOrNull { it.key == item.uid }
        // The center is base plus accumulated offset plus half the row height. For example, base
        // 120, offset 40 and size 60 give 190. If the row is not among the visible items, its
        // height counts as 0.
        pointerY.floatValue = dragBase.floatValue + dragOffset.floatValue + (currentVisible?.size ?: 0) / 2f
        // 找不到目标时保留原来的目标索引
        dragTo.intValue = dropTargetIndex(listState, item.uid, pointerY.floatValue) ?: dragTo.intValue
    }
}
