package io.github.gartarix.tingyu.chrome

import androidx.compose.runtime.Composable

/**
 * Both are no-op lambdas that render nothing when invoked.
 */
private val tyPanelEmptyContent: @Composable () -> Unit = {}
private val tyPanelContent: @Composable () -> Unit = {}
