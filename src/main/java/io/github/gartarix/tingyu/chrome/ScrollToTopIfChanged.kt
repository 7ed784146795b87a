/*
 * Scrolls a list back to its first item once for each new identity, and keeps the last identity in
 * state that the caller owns.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

internal suspend fun scrollToTopIfChanged(
    identity: String,
    list: LazyListState,
    previous: MutableState<String?>,
) {
    if (previous.value == identity) return
    list.scrollToItem(0)
    previous.value = identity
}
