/*
 * Collects a Boolean flow and, on true while not auto-scrolling, opens a manual window; false
 * values are ignored.
 */
package io.github.gartarix.tingyu.minimal.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class AutoScrollFlowCollector(
    private val autoScrolling: MutableState<Boolean>,
    private val manualUntil: MutableLongState,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            if (!autoScrolling.value) {
                // The deadline is wall-clock time. For example, a true value at 10_000 ms keeps
                // manual mode until 14_000 ms.
                manualUntil.longValue = System.currentTimeMillis() + 4_000L
            }
        }
    }
}
