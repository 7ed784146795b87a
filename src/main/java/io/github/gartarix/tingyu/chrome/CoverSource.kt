/*
 * Records this key and radius as the pending cover for its scope's route, but only when a scope
 * exists.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.ui.unit.Dp

class CoverSource(
  val key: String,
  private val radius: Dp,
  private val action: String,
  private val context: CoverScope?,
) {
  fun select() {
    context?.selection?.select(context.route, action, CoverBinding(key, radius))
  }
}
