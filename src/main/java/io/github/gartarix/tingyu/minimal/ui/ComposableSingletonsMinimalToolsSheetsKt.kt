/*
 * Exposes a single shared no-op composable for slots that need content.
 */
package io.github.gartarix.tingyu.minimal.ui

import androidx.compose.runtime.Composable

internal object ComposableSingletonsMinimalToolsSheetsKt {
    // Empty composable content.
    internal val emptyContent: @Composable () -> Unit = {}
}
