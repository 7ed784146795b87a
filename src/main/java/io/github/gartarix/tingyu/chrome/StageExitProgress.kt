/*
 * Animates exit progress from 0 to 1 while the stage exit is active, then calls exit.finish.
 * stageExitTransform turns that progress into offset, scale and fade, and ignores it while the
 * exit is inactive.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer

@Composable
fun rememberStageExitProgress(
    exit: NativeStageExit, reduced: Boolean, reference: Boolean = false,
): State<Float> {
    val progress = remember { Animatable(0f) }
    // An inactive exit snaps progress back to 0 so the next run starts from the beginning.
    LaunchedEffect(exit.active, reduced, reference) {
        if (exit.active) {
            // Duration is 0 when reduced, 500 ms for the reference run, and otherwise the minimal
            // or classic collapse time; reference also forces linear easing.
            progress.animateTo(
                1f,
                tween(
                    if (reduced) 0 else
                        if (reference) 500 else if (exit.minimal) TingYuMotion.StageCollapseMinimalMs else TingYuMotion.StageCollapseClassicMs,
                    easing = if (reference) LinearEasing else if (exit.minimal) TingYuMotion.collapse else TingYuMotion.emphasized,
                ),
            )
            exit.finish()
        } else progress.snapTo(0f)
    }
    return progress.asState()
}

fun Modifier.stageExitTransform(
    exit: NativeStageExit,
    progress: State<Float>,
    visible: Boolean = true,
    slide: Boolean = false,
): Modifier = graphicsLayer {
    val value = if (exit.active) progress.value else 0f
    // Example at progress 0.5 without slide: the layer moves down 7% of its height, scales to
    // 0.9825 and has alpha 0.5.
    translationY = size.height * (if (slide) 1f else 0.14f) * value
    scaleX = if (slide) 1f else 1f - 0.035f * value
    scaleY = scaleX
    alpha = if (!visible) 0f else if (slide) 1f else 1f - value
}
