package io.github.gartarix.tingyu.chrome

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Same glyph as chevronLeftIcon but 24dp rather than 23dp.
 */
internal val backIcon: @Composable () -> Unit = {
    PageIcon("chevron-left", pageInk, Modifier.size(24.dp))
}

/**
 * Same 18dp muted styling as closeIcon.
 */
internal val pageMoreIcon: @Composable () -> Unit = {
    PageIcon("ellipsis-vertical", pageMuted, Modifier.size(18.dp))
}
