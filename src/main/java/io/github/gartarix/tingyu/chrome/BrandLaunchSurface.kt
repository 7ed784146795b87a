/*
 * Draws a launch screen: a radial accent wash, a passing wave stroke, the logo, a two-line title,
 * a two-line slogan and a footer. All motion comes from one Animatable that runs from 0 to 1 over
 * 750 ms. Each element derives its own alpha, scale or offset from that single progress value, so
 * the pieces appear in turn: logo first, titles from 0.2, slogan and footer from 0.35. When
 * reduced is true, progress starts at 1 and no animation runs. Every derived value is then pinned
 * to its final state and the wave is not drawn.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.gartarix.tingyu.R

@Composable
fun BrandLaunchSurface(
    palette: InterfacePalette,
    reduced: Boolean,
    modifier: Modifier = Modifier,
) {
    // Starting at 1 when reduced means the first frame already shows the finished layout. The
    // Animatable is remembered without a key, so a later change of reduced keeps its current
    // value.
    val logoProgress = remember { Animatable(if (reduced) 1f else 0f) }
    // Keyed on reduced, so the effect restarts when that flag changes, cancelling any animateTo
    // still running. If progress is already 1, animateTo has nothing to do.
    LaunchedEffect(reduced) {
        if (!reduced) {
            logoProgress.animateTo(
                targetValue = 1f,
                animationSpec = tween(
                    durationMillis = 750,
                    easing = CubicBezierEasing(0.2f, 0.85f, 0.2f, 1f),
                ),
            )
        }
    }
    // Reading value during composition makes this composable recompose on every animation frame,
    // recomputing all the values below.
    val progress = logoProgress.value
    // Scale grows linearly from 0.82 to 1.0; at progress 0.5 it is 0.91.
    val logoScale = if (reduced) 1f else 0.82f + progress * 0.18f
    // The logo is fully opaque at 60% of the animation; progress 0.3 gives alpha 0.5.
    val logoAlpha = if (reduced) 1f else (progress / 0.6f).coerceIn(0f, 1f)
    // The title fade runs from progress 0.2 to 0.8; progress 0.5 gives (0.5 - 0.2) / 0.6 = 0.5.
    val textAlpha = if (reduced) 1f else ((progress - 0.2f) / 0.6f).coerceIn(0f, 1f)
    // Titles slide from 14 px below their rest position up to 0, since translationY is in pixels.
    val titleOffset = if (reduced) 0f else 14f * (1f - progress)
    // Slogan and footer start at 0.35 and are fully opaque at 0.85.
    val sloganAlpha = if (reduced) 1f else ((progress - 0.35f) / 0.5f).coerceIn(0f, 1f)
    // Rises towards the middle of the intro, then fades out again.
    val glowAlpha = if (reduced) 0f else {
        // At progress 0.5 this gives 0.8, which is capped to 0.75. At progress 1 it returns to 0,
        // which removes the wave canvas below.
        if (progress < 0.5f) progress * 1.6f else 1.6f * (1f - progress)
    }.coerceIn(0f, 0.75f)

    // Children draw in order, so the wash and wave lie beneath the logo column and footer.
    Box(modifier = modifier.fillMaxSize().background(palette.launch)) {
        Canvas(
            modifier = Modifier.fillMaxSize(),
        ) {
            // The wash centre sits at 38% of the height, above the middle, and its radius scales
            // with width only. Light palettes use half the accent alpha of dark ones.
            val center = Offset(size.width * 0.5f, size.height * 0.38f)
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        palette.accent.copy(alpha = if (palette.light) 0.08f else 0.16f),
                        Color.Transparent,
                    ),
                    center = center,
                    radius = size.width * 0.65f,
                ),
                radius = size.width * 0.65f,
                center = center,
            )
        }
        // Skipping the canvas once glowAlpha reaches 0 stops drawing an invisible stroke after the
        // intro.
        if (!reduced && glowAlpha > 0f) {
            // A 140 dp band, centred and then raised 60 dp, carries the wave with glowAlpha
            // applied as layer alpha.
            Canvas(
                modifier = Modifier.fillMaxWidth()
                    .height(140.dp)
                    .align(Alignment.Center)
                    .offset(y = (-60).dp)
                    .graphicsLayer { alpha = glowAlpha },
            ) {
                val path = Path().apply {
                    // The path starts at -3% and ends at 103% of the width, so its rounded ends
                    // lie beyond both edges of the band.
                    moveTo(size.width * -0.03f, size.height * 0.54f)
                    // Two cubic segments meet at 48% of the width to form the wave.
                    cubicTo(
                        size.width * 0.14f, size.height * 0.16f,
                        size.width * 0.29f, size.height * 0.90f,
                        size.width * 0.48f, size.height * 0.52f,
                    )
                    cubicTo(
                        size.width * 0.67f, size.height * 0.14f,
                        size.width * 0.8f, size.height * 0.15f,
                        size.width * 1.03f, size.height * 0.43f,
                    )
                }
                drawPath(
                    path = path,
                    color = palette.accent.copy(alpha = 0.55f),
                    style = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round),
                )
            }
        }
        Column(
            modifier = Modifier.align(Alignment.Center).padding(horizontal = 24.dp, vertical = 0.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Scale and alpha sit on the fixed 112 dp box, so the logo scales about its centre
            // without changing the column layout.
            Box(
                modifier = Modifier.size(112.dp).graphicsLayer {
                    scaleX = logoScale
                    scaleY = logoScale
                    alpha = logoAlpha
                },
            ) {
                Image(
                    painter = painterResource(R.drawable.ic_brand_logo),
                    contentDescription = "听屿海浪品牌 Logo",
                    modifier = Modifier.fillMaxSize(),
                )
            }
            Spacer(Modifier.height(18.dp))
            // The title and the line beneath it share textAlpha and titleOffset, so they fade and
            // slide as one group.
            Text(
                text = "听屿",
                color = palette.ink,
                fontSize = 36.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 7.sp,
                modifier = Modifier.graphicsLayer {
                    alpha = textAlpha
                    translationY = titleOffset
                },
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = "T I N G Y U",
                color = palette.muted,
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 4.sp,
                modifier = Modifier.graphicsLayer {
                    alpha = textAlpha
                    translationY = titleOffset
                },
            )
            Spacer(Modifier.height(52.dp))
            // The slogan lines use 70% and 50% of titleOffset, so lower lines travel less than the
            // title.
            Text(
                text = "以声为海，以乐为屿。",
                color = palette.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.Normal,
                letterSpacing = 1.9.sp,
                modifier = Modifier.graphicsLayer {
                    alpha = sloganAlpha
                    translationY = titleOffset * 0.7f
                },
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = "让每一段旋律，都有栖息之处。",
                color = palette.muted,
                fontSize = 11.sp,
                letterSpacing = 0.6.sp,
                modifier = Modifier.graphicsLayer {
                    alpha = sloganAlpha
                    translationY = titleOffset * 0.5f
                },
            )
        }
        // The footer is anchored to the bottom of the root box, outside the centred column, and
        // fades in with the slogan.
        Text(
            text = "TINGYU · MUSIC ISLAND",
            color = palette.muted.copy(alpha = 0.7f),
            fontSize = 9.sp,
            letterSpacing = 3.sp,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 36.dp)
                .graphicsLayer { alpha = sloganAlpha },
        )
    }
}
