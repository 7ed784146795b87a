package io.github.gartarix.tingyu.minimal.ui

import androidx.compose.runtime.DisposableEffectResult
import io.github.gartarix.tingyu.minimal.cover.CoverStackArtwork

/**
 * Returned from a DisposableEffect, so dispose runs when the effect leaves composition or its keys
 * change.
 */
class CoverReleaseOnDispose(
    private val coverArtwork: CoverStackArtwork?,
    private val coverCaches: CoverStackArtwork,
) : DisposableEffectResult {
    override fun dispose() {
        if (coverArtwork == null) {
            // Release the caches only when no cover artwork was passed in.
            coverCaches.release()
        }
    }
}
