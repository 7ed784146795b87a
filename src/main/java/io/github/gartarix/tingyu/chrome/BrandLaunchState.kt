/*
 * Holds launch splash state, where active and reactReady trigger recomposition and reduced is a
 * plain field.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class BrandLaunchState(show: Boolean = false) {
  var active by mutableStateOf(show)
  var reactReady by mutableStateOf(false)
  var reduced = false
}
