package io.github.gartarix.tingyu.chrome

import androidx.compose.runtime.DisposableEffectResult

/**
 * Effect result that increments the host graphics probe's layerDisposals counter when disposed.
 */
class SceneLayerDisposal(private val host: ComposeChromeHost) : DisposableEffectResult {
  override fun dispose() {
    host.graphics.layerDisposals += 1
  }
}
