/*
 * Copies the current tools page into the given state, so an empty tools page keeps the previous
 * value.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.runtime.MutableState

/** 工具页非空时把它记为最近的工具页。 */
internal fun toolsPageRemember(host: ComposeChromeHost, lastToolsPageDelegate: MutableState<String>) {
    if (host.toolsPage.isNotEmpty()) lastToolsPageDelegate.value = host.toolsPage
}
