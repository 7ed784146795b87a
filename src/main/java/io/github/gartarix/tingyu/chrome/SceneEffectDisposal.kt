/*
 * Effect result whose dispose performs no cleanup at all.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.runtime.DisposableEffectResult

class SceneEffectDisposal : DisposableEffectResult {
  override fun dispose() = Unit
}
