/*
 * Jumps the list to the current queue item, leaving up to two items above it.
 */
package io.github.gartarix.tingyu.minimal.ui

import androidx.compose.foundation.lazy.LazyListState
import io.github.gartarix.tingyu.minimal.MinimalQueue

private suspend fun LazyListState.scrollToCurrentItem(queue: MinimalQueue) {
    if (queue.currentIndex >= 0) {
        // Index 5 scrolls to 3, and index 1 clamps to 0.
        scrollToItem((queue.currentIndex - 2).coerceAtLeast(0))
    }
}
