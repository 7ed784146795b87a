/*
 * Draws a cover image in a shared-transition overlay so it can move between screens.
 * MinimalCoverOverlay wraps content in a SharedTransitionLayout and exposes that scope through a
 * composition local. minimalMovingCover reads that scope together with LocalMinimalMorph. While
 * both the morph and the caller are active, it maps the element from its anchor bounds onto the
 * morph's cover bounds.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer

/** The SharedTransitionScope whose overlay renders the moving cover; null outside [MinimalCoverOverlay]. */
private val LocalMinimalCoverOverlay = staticCompositionLocalOf<SharedTransitionScope?> { null }

/** Hosts [content] in a full-size SharedTransitionLayout and provides its scope to moving covers. */
@Composable
fun MinimalCoverOverlay(content: @Composable () -> Unit) {
    SharedTransitionLayout(Modifier.fillMaxSize()) {
        CompositionLocalProvider(LocalMinimalCoverOverlay provides this) { content() }
    }
}

@Composable
fun Modifier.minimalMovingCover(anchor: PlayerArtworkAnchor, active: Boolean): Modifier {
    // If either local is absent there is nothing to draw into, so the modifier comes back
    // unchanged.
    val morph = LocalMinimalMorph.current ?: return this
    val scope = LocalMinimalCoverOverlay.current ?: return this
    return with(scope) {
        renderInSharedTransitionScopeOverlay(5f) {
            morph.active() && active
        }.graphicsLayer {
            val bounds = anchor.bounds
            // Zero-size bounds would divide by zero below, so the layer resets to identity
            // instead.
            if (!morph.active() || !active || bounds == null || bounds.right - bounds.left <= 0f || bounds.bottom - bounds.top <= 0f) {
                scaleX = 1f; scaleY = 1f; translationX = 0f; translationY = 0f; alpha = 1f
                return@graphicsLayer
            }
            val rect = morph.coverBounds(bounds)
            // Scale and shift the anchor's bounds onto the morph's cover bounds.
            transformOrigin = TransformOrigin(0f, 0f)
            // Example: a 100-wide anchor and a 200-wide cover give scaleX 2. The top-left origin
            // makes translation a plain edge difference.
            scaleX = (rect.right - rect.left) / (bounds.right - bounds.left)
            scaleY = (rect.bottom - rect.top) / (bounds.bottom - bounds.top)
            translationX = rect.left - bounds.left
            translationY = rect.top - bounds.top
            alpha = morph.coverAlpha()
        }
    }
}
