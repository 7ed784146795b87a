/*
 * A separate DisposableEffect result whose dispose also does nothing.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.runtime.DisposableEffectResult

class SceneNestedEffectDisposal : DisposableEffectResult {
  override fun dispose() = Unit
}
