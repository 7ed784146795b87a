/*
 * Provides a reusable lazy-list item that adds 18 dp of vertical space.
 */
package io.github.gartarix.tingyu.minimal.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsMinimalQueueSheetKt {
    /**
     * Kept in an object, this lambda is created once and shared by every list that uses it.
     */
    internal val spacerItem18: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(18.dp))
    }
}
