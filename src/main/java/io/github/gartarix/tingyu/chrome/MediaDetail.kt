package io.github.gartarix.tingyu.chrome

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Top-level val, so every use shares one lambda instance.
 */
internal val arrowLeftIcon: @Composable () -> Unit = {
    PageIcon("arrow-left", pageInk, Modifier.size(23.dp))
}

internal val searchIcon: @Composable () -> Unit = {
    PageIcon("search", pageInk, Modifier.size(21.dp))
}

internal val moreIcon: @Composable () -> Unit = {
    PageIcon("ellipsis-vertical", pageInk, Modifier.size(23.dp))
}

/**
 * Same glyph as moreIcon, drawn smaller at 19dp in the muted colour.
 */
internal val mutedMoreIcon: @Composable () -> Unit = {
    PageIcon("ellipsis-vertical", pageMuted, Modifier.size(19.dp))
}
