/*
 * Swaps the content shown for value with a cross-fade. When value changes, AnimatedContent fades
 * the new content in while scaling it up from 92 percent, and fades the old content out at the
 * same time. Each takes 150 ms, or finishes instantly under reduced motion.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** 图标状态切换的交叉动画：淡入 + 微缩放进入，淡出离开；减弱动效时时长为 0。 */
@Composable
fun <T> LiquidIcon(value: T, content: @Composable (T) -> Unit) {
    val reduced = LocalLiquidReduced.current
    val duration = if (reduced) 0 else 150
    // Keyed on duration, so the transform is rebuilt only when reduced motion toggles.
    val transform = remember<AnimatedContentTransitionScope<T>.() -> ContentTransform>(duration) {
        {
            val fadeInSpec = fadeIn(animationSpec = tween(duration))
            val iconScaleSpec = scaleIn(
                animationSpec = tween(duration),
                initialScale = 0.92f,
            )
            val enter = fadeInSpec + iconScaleSpec
            val exit = fadeOut(animationSpec = tween(duration))
            // A null size transform means the size does not animate between the old and new
            // content.
            enter togetherWith exit using null
        }
    }
    AnimatedContent(
        targetState = value,
        transitionSpec = transform,
        label = "control-state",
    ) { state ->
        content(state)
    }
}
