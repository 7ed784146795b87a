/*
 * Waits four seconds and then nulls the pending key, whatever it holds by then; an unset key
 * returns at once.
 */
package io.github.gartarix.tingyu.minimal.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

private suspend fun CoroutineScope.clearPendingKeyAfterDelay(pendingKey: MutableState<String?>) {
    if (pendingKey.value != null) {
        delay(4_000L)
        pendingKey.value = null
    }
}
