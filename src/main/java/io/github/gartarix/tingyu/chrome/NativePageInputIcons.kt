package io.github.gartarix.tingyu.chrome

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Muted and 18dp, smaller than the 23dp header icons.
 */
internal val closeIcon: @Composable () -> Unit = {
    PageIcon("x", pageMuted, Modifier.size(18.dp))
}
