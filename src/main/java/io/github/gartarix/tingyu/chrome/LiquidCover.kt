/*
 * Runs a card-to-detail cover transition with Compose shared elements, and fades in the detail
 * content that follows it. A source gets a CoverSource keyed by the scope's route plus a saved
 * random id. liquidCover matches on the action at the source, or on the scope's destination key at
 * the destination, while animating the corner radius. With no scope, with reduced motion, or with
 * no key, it only clips to a fixed rounded shape. rememberDetailReveal yields a 0..1 progress that
 * liquidDetailContent reads through LocalDetailReveal.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.BoundsTransform
import androidx.compose.animation.EnterExitState
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.core.animateDp
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.util.UUID

/**
 * The null default sends liquidCover straight to a plain clip when no scope is provided.
 */
val LocalCoverScope: ProvidableCompositionLocal<CoverScope?> = staticCompositionLocalOf { null }

/**
 * The default of 1 leaves detail content fully opaque and unshifted when no reveal state is
 * provided.
 */
val LocalDetailReveal: ProvidableCompositionLocal<State<Float>> = compositionLocalOf { mutableStateOf(1f) }

@Composable
fun rememberCoverSource(action: String, radius: Dp): CoverSource {
    val scope = LocalCoverScope.current
    // The id survives recreation while the action stays the same; a new action makes a new id.
    val id = rememberSaveable(action) { UUID.randomUUID().toString() }
    return remember(scope, id, radius, action) {
        // With no scope, string templating writes the route as "null".
        CoverSource("${scope?.route}/$id", radius, action, scope)
    }
}

@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun Modifier.liquidCover(
    action: String,
    radius: Dp,
    destination: Boolean = false,
): Modifier {
    val scope = LocalCoverScope.current ?: return clip(RoundedCornerShape(radius))
    if (LocalLiquidReduced.current) return clip(RoundedCornerShape(radius))
    // A blank action, or a destination with no recorded key, leaves no shared key and falls back
    // to the clip.
    val sharedKey = if (destination) scope.destination?.key else action.takeIf { it.isNotBlank() }
    if (sharedKey == null) return clip(RoundedCornerShape(radius))

    // A destination starts from the source's recorded radius if one exists, otherwise from its own
    // radius.
    val startRadius = remember(sharedKey) { if (destination) scope.destination?.radius ?: radius else radius }
    // The corner rounds to 12dp when visibility matches the destination role (visible destination, hidden source).
    val animatedRadius by scope.visibility.transition.animateDp(
        transitionSpec = { tween(TingYuMotion.CoverMs, easing = TingYuMotion.emphasized) },
        label = "cover-corner",
    ) { state -> if ((state == EnterExitState.Visible) == destination) 12.dp else startRadius }
    val shape = RoundedCornerShape(animatedRadius)
    val animatedScope = scope.shared
    // The shared element is clipped to the animated shape in the overlay, and the trailing clip
    // keeps that shape once it settles.
    return with(animatedScope) {
        sharedElement(
            sharedContentState = rememberSharedContentState(sharedKey),
            animatedVisibilityScope = scope.visibility,
            boundsTransform = remember { BoundsTransform { _, _ -> tween(TingYuMotion.CoverMs, easing = TingYuMotion.emphasized) } },
            clipInOverlayDuringTransition = OverlayClip(shape),
        )
    }.clip(shape)
}

@Composable
fun rememberDetailReveal(scope: AnimatedVisibilityScope): State<Float> {
    val reduced = LocalLiquidReduced.current
    // Reduced motion snaps between 0 and 1 instead of tweening.
    return scope.transition.animateFloat(
        transitionSpec = { if (reduced) snap() else tween(TingYuMotion.CoverMs) },
        label = "detail-content",
    ) { state -> if (state == EnterExitState.Visible) 1f else 0f }
}

@Composable
fun Modifier.liquidDetailContent(start: Float = 0.18f): Modifier {
    val reveal = LocalDetailReveal.current
    // Reading the state inside the layer block updates only the layer on each frame, without
    // recomposing.
    return graphicsLayer {
        val p = liquidReveal(reveal.value, start)
        alpha = p
        // For example, p = 0.5 gives alpha 0.5 and a 6dp downward offset, and p = 1 leaves the
        // content in place.
        translationY = (1f - p) * 12f * density
    }
}
