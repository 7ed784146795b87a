/*
 * Builds the modifier chain for a rounded navigation pill whose look is driven by a
 * LiquidNavMotion. Below Android 12 it only scales a layer from the motion's scale values and
 * fills the pill with a faint tint. On newer versions it passes drawBackdrop a set of lambdas for
 * shape, lens effect, highlight, shadows, scale and surface drawing. It then clips to the same
 * press-dependent rounded shape and appends the highlight's own modifier. Each lambda is
 * remembered per motion instance, or per tint, accent and light for the surface, so a new motion
 * rebuilds them.
 */
package io.github.gartarix.tingyu.chrome

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.BackdropEffectScope
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.effects.lens
import com.kyant.backdrop.highlight.Highlight
import com.kyant.backdrop.highlight.HighlightStyle
import com.kyant.backdrop.shadow.InnerShadow
import com.kyant.backdrop.shadow.Shadow

/**
 * 浮岛 pill 的 backdrop 玻璃写法。
 */
@Composable
internal fun Modifier.liquidNavPill(
    backdrop: Backdrop,
    motion: LiquidNavMotion,
    light: Boolean,
    accent: Color,
    vertical: Boolean,
    highlight: LiquidNavHighlight,
): Modifier {
    // The tint contrasts with the theme: black at 7.5% alpha when light, white at 7.5% when dark.
    // It is used both as the fallback background and as the first surface fill.
    val tint = if (light) Color.Black.copy(alpha = 0.075f) else Color.White.copy(alpha = 0.075f)
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
        val compositeScale = remember(motion) {
            { graphicsLayer: GraphicsLayerScope ->
                graphicsLayer.scaleX = motion.scaleX
                graphicsLayer.scaleY = motion.scaleY
            }
        }
        return graphicsLayer(compositeScale)
            .background(tint, RoundedCornerShape(24.dp))
    }

    // Android 12 及以上走 backdrop 液态玻璃实现，折射只在 Android 13 及以上启用。
    val visualShape = remember(motion) { { RoundedCornerShape((24f - motion.pressProgress * 3f).dp) } }
    val visualEffects = remember(motion) {
        { backdropScope: BackdropEffectScope ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                with(backdropScope) {
                    // strengthScale runs from 0.55 at opticalProgress 0 to 1.0 at 1, so refraction
                    // height spans 4.95dp to 9dp and refraction amount spans 6.6dp to 12dp.
                    val strengthScale = 0.55f + motion.opticalProgress * 0.45f
                    val refractionHeight = 9.dp.toPx() * strengthScale
                    val refractionAmount = 12.dp.toPx() * strengthScale
                    // Padding grows with the refraction height: at full strength it is 12dp plus
                    // 9dp, or 21dp in pixels.
                    backdropScope.padding = 12.dp.toPx() + refractionHeight
                    backdropScope.lens(
                        refractionHeight = refractionHeight,
                        refractionAmount = refractionAmount,
                        chromaticAberration = true,
                    )
                }
            }
        }
    }
    // Highlight alpha rises from 0.22 to 0.84 as opticalProgress goes from 0 to 1. Shadow alpha
    // rises from 0.22 to 0.72, and inner shadow alpha from 0.22 to 0.77.
    val visualHighlight = remember(motion) {
        { Highlight(width = 0.7.dp, blurRadius = 0.35.dp, alpha = 0.22f + motion.opticalProgress * 0.62f, style = HighlightStyle.Default) }
    }
    val visualShadow = remember(motion) {
        { Shadow(radius = 12.dp, offset = DpOffset(0.dp, 2.dp), color = Color.Black.copy(alpha = 0.1f), alpha = 0.22f + motion.opticalProgress * 0.5f) }
    }
    val visualInnerShadow = remember(motion) {
        { InnerShadow(radius = 8.dp, alpha = 0.22f + motion.opticalProgress * 0.55f) }
    }
    val visualCompositeScale = remember(motion) {
        { graphicsLayer: GraphicsLayerScope ->
            graphicsLayer.scaleX = motion.scaleX
            graphicsLayer.scaleY = motion.scaleY
        }
    }
    // The surface is painted in order: theme tint, then an accent wash at 8.5% alpha when light or
    // 12% when dark, then a white top-down gradient added with BlendMode.Plus that fades to
    // transparent by the bottom.
    val visualContent = remember(tint, accent, light) {
        { drawScope: DrawScope ->
            drawScope.drawRect(color = tint)
            drawScope.drawRect(color = accent.copy(alpha = if (light) 0.085f else 0.12f))
            drawScope.drawRect(
                brush = Brush.verticalGradient(
                    0f to Color.White.copy(alpha = 0.085f),
                    0.4f to Color.White.copy(alpha = 0.025f),
                    1.0f to Color.Transparent,
                ),
                blendMode = BlendMode.Plus,
            )
        }
    }
    // The trailing graphicsLayer clips to the same radius as visualShape, recomputed from the
    // current pressProgress, so whatever highlight.modifier draws is clipped to the pill.
    return drawBackdrop(
        backdrop = backdrop,
        shape = visualShape,
        effects = visualEffects,
        highlight = visualHighlight,
        shadow = visualShadow,
        innerShadow = visualInnerShadow,
        layerBlock = visualCompositeScale,
        onDrawSurface = visualContent,
    ).graphicsLayer { clip = true; shape = RoundedCornerShape((24f - motion.pressProgress * 3f).dp) }
        .then(highlight.modifier(motion, vertical))
}
