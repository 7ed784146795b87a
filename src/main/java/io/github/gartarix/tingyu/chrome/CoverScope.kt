/*
 * Bundles the shared-transition and visibility scopes with the current route, its selection
 * tracker, and an optional destination binding.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.SharedTransitionScope

data class CoverScope(
  val shared: SharedTransitionScope,
  val visibility: AnimatedVisibilityScope,
  val route: String,
  val selection: CoverSelection,
  val destination: CoverBinding? = null,
)
