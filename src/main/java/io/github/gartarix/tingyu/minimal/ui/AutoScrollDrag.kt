/*
 * Scrolls a lazy list by a fixed step while a pointer y, measured from the viewport top, sits
 * within a band at either edge, checking every 16 ms.
 */
package io.github.gartarix.tingyu.minimal.ui

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Keeps scrolling the list while a dragged row is held near its top or bottom edge.
private suspend fun CoroutineScope.autoScrollDrag(
    density: Density,
    listState: LazyListState,
    dragUid: MutableState<String?>,
    pointerY: MutableFloatState,
) {
    if (dragUid.value == null) return
    // At density 2 the band is 144 px and each step is 28 px.
    val edge = with(density) { 72.dp.toPx() }
    val speed = with(density) { 14.dp.toPx() }
    while (true) {
        val viewportBottom = listState.layoutInfo.viewportEndOffset
        when {
            pointerY.floatValue in 0f..edge -> listState.scrollBy(-speed)
            pointerY.floatValue >= viewportBottom - edge -> listState.scrollBy(speed)
        }
        // The loop ends only when the coroutine is cancelled at this delay.
        delay(16)
    }
}
