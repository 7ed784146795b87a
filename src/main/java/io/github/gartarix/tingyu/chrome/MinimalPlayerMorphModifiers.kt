/*
 * Applies a MinimalPlayerMorph to composables through graphics layers: the container clips to the
 * morph's interpolated panel shape, the stage canvas is moved and scaled, and sections and
 * background fade. Sections and background read the morph from LocalMinimalMorph, while container
 * and stage take it as a parameter. When the morph is null or not active, each modifier resets its
 * layer to identity.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer

/**
 * The null default leaves sections and background unmodified unless a morph is provided.
 */
val LocalMinimalMorph = staticCompositionLocalOf<MinimalPlayerMorph?> { null }

fun Modifier.minimalPlayerContainer(motion: MinimalPlayerMorph?): Modifier = graphicsLayer {
    if (motion != null && motion.active()) {
        clip = true
        // The corner radius is 16% of the layer width.
        shape = MinimalShellShape(motion.panelBounds(size), size.width * 0.16f)
    } else clip = false
}

// Moves and scales the stage from the shell's cover slot toward its own cover center while the
// morph is active.
fun Modifier.minimalStageCanvas(motion: MinimalPlayerMorph?, visible: Boolean = true) =
    graphicsLayer {
        // Hidden: fully transparent with an identity transform.
        if (!visible) { alpha = 0f; scaleX = 1f; scaleY = 1f; translationX = 0f; translationY = 0f; clip = false }
        else if (motion != null && motion.active()) {
            val c = motion.channels()
            val cover = motion.cover
            // For example, a 100 px cover on a 1000 px stage gives 100 / 420 ≈ 0.238, so scale
            // grows from 0.238 to 1 as c[6] goes from 0 to 1.
            val fromScale = (cover.width / (size.width * 0.42f)).coerceIn(0.18f, 0.45f)
            val scale = fromScale + (1f - fromScale) * c[6]
            val origin = Offset(size.width * 0.5f, size.height * 0.44f) // Stage cover center
            val center = Offset(
                motion.cover.center.x + (origin.x - motion.cover.center.x) * c[4],
                motion.cover.center.y + (origin.y - motion.cover.center.y) * c[5],
            )
            // With a top-left origin, the translation below puts the scaled stage point `origin`
            // exactly at `center`.
            transformOrigin = TransformOrigin(0f, 0f)
            scaleX = scale; scaleY = scale
            translationX = center.x - origin.x * scale
            translationY = center.y - origin.y * scale
            alpha = motion.shellAlpha()
            clip = false
        } else {
            alpha = 1f; scaleX = 1f; scaleY = 1f; translationX = 0f; translationY = 0f; clip = false
        }
    }

@Composable
fun Modifier.minimalSection(role: String): Modifier {
    val m = LocalMinimalMorph.current
    return graphicsLayer {
        if (m != null && m.active()) {
            alpha = m.sectionAlpha(role)
            // Controls slide up by 32 dp as they fade in, while other sections follow the panel's
            // top edge.
            translationY = if (role == "controls") density * 32f * (1f - alpha)
                else m.panelBounds(size).top
        } else { alpha = 1f; translationY = 0f }
    }
}

// Background follows the shell alpha while the morph is active.
@Composable
fun Modifier.minimalBackground(): Modifier {
    val m = LocalMinimalMorph.current
    return graphicsLayer { alpha = if (m != null && m.active()) m.shellAlpha() else 1f }
}
