package io.github.gartarix.tingyu.chrome

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Padding comes before size, so the item takes 44dp square (12 + 20 + 12) around the spinner.
 */
internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
    CircularProgressIndicator(
        modifier = Modifier.padding(12.dp).size(20.dp),
        color = pageAccent,
        strokeWidth = 2.dp,
    )
}

/**
 * Same 19dp size as mutedMoreIcon but in ink rather than muted.
 */
internal val directoryMoreIconSmall: @Composable () -> Unit = {
    PageIcon("ellipsis-vertical", pageInk, Modifier.size(19.dp))
}

internal val chevronLeftIcon: @Composable () -> Unit = {
    PageIcon("chevron-left", pageInk, Modifier.size(23.dp))
}

internal val directoryMoreIcon: @Composable () -> Unit = {
    PageIcon("ellipsis-vertical", pageInk, Modifier.size(23.dp))
}
