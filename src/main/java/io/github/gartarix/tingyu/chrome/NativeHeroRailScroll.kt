/*
 * Suspends while the list state animates to the given item index, so it must run inside a
 * coroutine.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollHeroRailToItem(
    listState: LazyListState,
    index: Int,
) {
    listState.animateScrollToItem(index)
}
