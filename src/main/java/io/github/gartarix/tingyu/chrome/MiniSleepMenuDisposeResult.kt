/*
 * Effect cleanup that clears MiniSleepUi's error message whenever the owning effect is disposed.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.runtime.DisposableEffectResult

private class MiniSleepMenuDisposeResult(
    private val ui: MiniSleepUi
) : DisposableEffectResult {
    override fun dispose() {
        ui.clearError()
    }
}
