/*
 * Removes the item of a queue row on request. The row lock and the shared removing set guard the
 * call, so onRemove is not called again for a uid while it is marked as removing.
 */
package io.github.gartarix.tingyu.minimal.ui

import androidx.compose.runtime.MutableState
import io.github.gartarix.tingyu.minimal.MinimalQueueItem

/**
 * 队列行的移除操作：行未锁定且条目不在移除中时调用 onRemove，成功后把 uid 记入移除集合。
 */
private class RemoveItemAction(
    /**
     * 行是否被锁定；锁定时忽略移除。
     */
    private val rowLocked: Boolean,
    /**
     * 本行对应的队列条目。
     */
    private val item: MinimalQueueItem,
    /**
     * 按索引移除条目，返回是否成功。
     */
    private val onRemove: (Int) -> Boolean,
    /**
     * 条目在列表中的索引。
     */
    private val index: Int,
    /**
     * 正在移除的条目 uid 集合。
     */
    private val removing: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        if (rowLocked) return
        if (item.uid in removing.value) return
        if (onRemove(index)) {
            // The uid is recorded only when onRemove returns true, so a failed removal can be
            // retried. A new set is assigned, so the state holder sees the change.
            removing.value = removing.value + item.uid
        }
    }
}
