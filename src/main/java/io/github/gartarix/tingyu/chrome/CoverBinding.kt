/*
 * Pairs a cover's string key with the Dp radius it uses.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.ui.unit.Dp

data class CoverBinding(val key: String, val radius: Dp)
