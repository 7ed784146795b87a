/*
 * Keeps one composable lambda in an object, so the same instance is reused rather than rebuilt.
 * The bitmap-or-placeholder choice is made again on each recomposition from the nullable argument.
 */
package io.github.gartarix.tingyu.minimal.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale

internal object ComposableSingletonsMinimalArtworkViewKt {
    // Shows the artwork cropped to fill, or the placeholder when there is none.
    internal val croppedArtworkOrPlaceholder: @Composable (ImageBitmap?) -> Unit = { img: ImageBitmap? ->
        if (img != null) Image(
            modifier = Modifier.fillMaxSize(),
            bitmap = img,
            contentDescription = null,
            contentScale = ContentScale.Crop
        )
        else PlaceholderSurface()
    }
}
