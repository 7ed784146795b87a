/*
 * Click action for a queue row: it tries to play the row's index and marks its song key as
 * pending.
 */
package io.github.gartarix.tingyu.minimal.ui

import androidx.compose.runtime.MutableState
import io.github.gartarix.tingyu.minimal.MinimalQueueItem

private class PlayRowAction(
    private val rowLocked: Boolean,
    private val onPlay: (Int) -> Boolean,
    private val index: Int,
    private val item: MinimalQueueItem,
    private val pendingKey: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Locked rows never call onPlay, and a false result leaves the pending key unchanged.
        if (!rowLocked && onPlay(index)) pendingKey.value = item.songKey
    }
}
