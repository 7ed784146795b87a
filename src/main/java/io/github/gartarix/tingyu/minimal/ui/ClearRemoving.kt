/*
 * Resets the removing set to an empty set in one assignment, leaving no entries marked.
 */
package io.github.gartarix.tingyu.minimal.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.clearRemoving(removing: MutableState<Set<String>>) {
    removing.value = emptySet()
}
