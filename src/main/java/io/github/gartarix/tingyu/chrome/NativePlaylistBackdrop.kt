/*
 * Shows a faint, blurred copy of the playlist cover at the page top, with a gradient built from
 * the palette's backgrounds drawn over it. The box height follows the viewport but is capped, and
 * the image is drawn taller than the box and clipped to it.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

@Composable
fun NativePlaylistBackdrop(
    image: String,
    viewportHeight: Dp,
) {
    // Nothing is drawn for a blank image or a viewport of zero or less.
    if (image.isBlank() || viewportHeight <= 0.dp) return
    val palette = LocalInterfacePalette.current
    val backgrounds = palette.backgrounds
    // For a 600dp viewport this is 420dp; from 800dp up the 560dp cap applies.
    val height = minOf(560.dp, viewportHeight * 0.7f)
    Box(
        Modifier
            .fillMaxWidth()
            .height(height)
            .clipToBounds()
            .drawWithCache { val stops = playlistAmbientCoverStops(viewportHeight.toPx(), size.height, backgrounds)
                val ambient = Brush.verticalGradient(*stops)
                // Content is drawn first so the gradient lies over the image.
                onDrawWithContent {
                    drawContent()
                    drawRect(ambient)
                }
            },
    ) {
        AsyncImage(
            model = pageImage(image),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(y = (-30).dp)
                .fillMaxWidth()
                .height(maxOf(440.dp, height + 60.dp))
                .graphicsLayer { alpha = .28f }
                .blur(22.dp, BlurredEdgeTreatment.Unbounded),
            contentScale = ContentScale.Crop,
        )
    }
}
