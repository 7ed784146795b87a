/*
 * Clears the pending key once the queue's current key equals it, which ends the pending state when
 * the requested song becomes current.
 */
package io.github.gartarix.tingyu.minimal.ui

import androidx.compose.runtime.MutableState
import io.github.gartarix.tingyu.minimal.MinimalQueue
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.clearPendingKeyIfCurrent(
    queue: MinimalQueue,
    pendingKey: MutableState<String?>,
) {
    if (pendingKey.value != null && queue.currentKey == pendingKey.value) {
        pendingKey.value = null
    }
}
