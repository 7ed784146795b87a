/*
 * Forwards each page number the flow emits to onPageChanged, with no filtering.
 */
package io.github.gartarix.tingyu.minimal.ui

import kotlinx.coroutines.flow.FlowCollector

internal class PageChangeCollector(
    private val onPageChanged: (Int) -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        onPageChanged(value)
    }
}
