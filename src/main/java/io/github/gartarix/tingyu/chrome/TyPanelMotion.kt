/*
 * Builds the panel and scrim transitions once as shared values; the panel pairs a vertical slide
 * with a fade, and the scrim only fades.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

/**
 * Panel animation specs using [TingYuMotion] curves:
 *  - enter = fading upward spring; exit = downward fade.
 */
object TyPanelMotion {
    /**
     * initialOffsetY receives the panel's full height, so a 500 px panel starts 300 px below its
     * rest position and springs up while fading in over 200 ms.
     */
    val enter: EnterTransition =
        slideInVertically(
            initialOffsetY = { (it * 0.6f).toInt() },
            animationSpec = spring(dampingRatio = TingYuMotion.PanelDamping, stiffness = TingYuMotion.PanelStiffness),
        ) + fadeIn(tween(200, easing = TingYuMotion.sheetIn))
    /**
     * The fade ends at 140 ms while the slide runs 220 ms, so the panel is already invisible for
     * the last part of its downward travel.
     */
    val exit: ExitTransition =
        slideOutVertically(
            targetOffsetY = { (it * 0.55f).toInt() },
            animationSpec = tween(220, easing = TingYuMotion.stageExit),
        ) + fadeOut(tween(140, easing = TingYuMotion.stageExit))

    val scrimEnter: EnterTransition = fadeIn(tween(TingYuMotion.SheetInMs, easing = TingYuMotion.sheetIn))
    val scrimExit: ExitTransition = fadeOut(tween(200, easing = TingYuMotion.stageExit))
}
