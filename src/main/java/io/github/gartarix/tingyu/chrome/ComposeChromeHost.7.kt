package io.github.gartarix.tingyu.chrome

import android.webkit.WebView
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import java.util.LinkedHashSet

class ComposeChromeHost(
    private val web: WebView,
    private val stageExit: NativeStageExit,
    private val savedPageKeys: LinkedHashSet<String>,
) {

    companion object {
        private const val DETAIL_PAGE_CAP = 12

        private fun sceneSurface(state: MutableState<ChromeSurface>) = state.value
        private fun sceneTranslateOverlay(
            z: Boolean,
            host: ComposeChromeHost,
            f: Float,
            density: Density,
            state: State<*>,
            graphicsLayer: GraphicsLayerScope,
        ) {
            // The offset is applied only when z is set and there is no web overlay. Otherwise it
            // is reset to zero.
            graphicsLayer.translationY =
                if (z && !host.webOverlay) ((f * density.density).toFloat() * (state.value as Number).toFloat()) else 0.0f
        }

        @Composable
        private fun sceneSharedContent(
            host: ComposeChromeHost,
            z: Boolean,
            page: NativePage?,
            density: Density,
            z1: Boolean,
            selection: CoverSelection,
            holder: SaveableStateHolder,
            f: Float,
            list: List<Any>,
            scope: SharedTransitionScope,
        ) {
            var shownPage = page
            // While on the stage with z set, the target is null, so the route key becomes "stage".
            // This happens only when no stage exit is active.
            if (host.destination == "stage" && z && !host.stageExit.active) {
                shownPage = null
            }
            val modifier = Modifier.fillMaxSize().zIndex(1.0f)
            // The spec reads host flags only when a transition starts, so it sees their current
            // values. It is rebuilt only when host, density or z1 change.
            val transitionSpec = remember(host, density, z1) {
                fun AnimatedContentTransitionScope<NativePage?>.(): ContentTransform {
                    val from = initialState
                    // On the first home frame, a null initial state gets an empty key instead of
                    // "stage", so the first frame is not treated as leaving the stage.
                    val fromKey: String = from?.let { NativeMotionPolicy.pageRouteKey(it.key) } ?: (if (host.firstHomeFrame) "" else "stage")
                    val to = targetState
                    val toKey: String = to?.let { NativeMotionPolicy.pageRouteKey(it.key) } ?: "stage"
                    val emphasized: CubicBezierEasing = TingYuMotion.emphasized
                    val roundToPx28 = density.roundToPx(28.dp)
                    val roundToPx8 = density.roundToPx(8.dp)
                    val easing: Easing = emphasized
                    val spec: FiniteAnimationSpec<IntOffset> = tween(240, 0, easing)
                    val stageToSettings = fromKey == "stage" &&
                        toKey.startsWith("settings:") &&
                        (host.stageVisible || host.settingsDrawHandoff != null)
                    val returnToMinimal = host.returningFromSettings &&
                        host.playerPresentation == "minimal" &&
                        !host.stageVisible
                    // The last argument is true for z1, for a settings return that is not to the
                    // minimal player, for a stage-to-settings handoff, or when the stage exit
                    // suppresses return motion from the stage.
                    val kind = NativeMotionPolicy.kind(
                        fromKey,
                        toKey,
                        host.backwards,
                        z1 ||
                            (host.returningFromSettings && !returnToMinimal) ||
                            stageToSettings ||
                            (host.stageExit.suppressReturnMotion && fromKey == "stage"),
                    )
                    val transform: ContentTransform
                    when (kind) {
                        NativeMotionKind.NONE -> {
                            transform = EnterTransition.None togetherWith ExitTransition.None
                        }
                        NativeMotionKind.STAGE -> {
                            // The slide-in is used only when the stage is not visible and there is
                            // no settings draw handoff.
                            if (fromKey == "stage" &&
                                toKey.startsWith("settings:") &&
                                !stageToSettings
                            ) {
                                transform = (slideInHorizontally(spec) { roundToPx28 } +
                                    fadeIn(tween(240, 0, easing), 0.0f)) togetherWith ExitTransition.None
                            } else if (
                                fromKey.startsWith("settings:") &&
                                toKey == "stage" &&
                                returnToMinimal
                            ) {
                                transform = EnterTransition.None togetherWith (slideOutHorizontally(tween(220, 0, easing)) { roundToPx28 } +
                                    fadeOut(tween(200, 0, easing), 0.0f))
                                // The negative z-index draws the incoming stage under the settings
                                // page while that page slides out.
                                transform.targetContentZIndex = -1.0f
                            } else {
                                // When going to the stage, the old content stays fully visible for
                                // 520 ms and then vanishes over 1 ms. Otherwise it fades out over
                                // 100 ms.
                                transform = fadeIn(tween(140, 0, easing), 0.0f) togetherWith fadeOut(
                                    tween(
                                        if (toKey == "stage") 1 else 100,
                                        if (toKey == "stage") 520 else 0,
                                        easing,
                                    ),
                                    0.0f,
                                )
                            }
                        }
                        NativeMotionKind.TAB -> {
                            transform = (slideInHorizontally(tween(200, 0, easing)) { roundToPx8 } +
                                fadeIn(tween(200, 0, easing), 0.0f)) togetherWith (slideOutHorizontally(tween(180, 0, easing)) { -roundToPx8 } +
                                fadeOut(tween(180, 0, easing), 0.0f))
                        }
                        NativeMotionKind.PUSH -> {
                            // The outgoing page moves a third of the incoming offset. At density 3
                            // that is 84 px in and 28 px out, using integer division.
                            transform = (slideInHorizontally(spec) { roundToPx28 } +
                                fadeIn(tween(240, 0, easing), 0.0f)) togetherWith (slideOutHorizontally(spec) { -roundToPx28 / 3 } +
                                fadeOut(tween(200, 0, easing), 0.0f))
                        }
                        NativeMotionKind.POP -> {
                            transform = (slideInHorizontally(tween(220, 0, easing)) { -roundToPx28 / 3 } +
                                fadeIn(tween(220, 0, easing), 0.0f)) togetherWith (slideOutHorizontally(tween(220, 0, easing)) { roundToPx28 } +
                                fadeOut(tween(200, 0, easing), 0.0f))
                            // On a pop, the incoming page is drawn beneath the outgoing one, so
                            // the departing page stays on top.
                            transform.targetContentZIndex = -1.0f
                        }
                    }
                    // Passing null means no SizeTransform, so the container size is not animated.
                    return transform using null
                }
            }
            val routeKeyOf = remember {
                { page1: NativePage? ->
                    // Content is keyed by route; no page maps to the stage key.
                    page1?.let { NativeMotionPolicy.pageRouteKey(it.key) } ?: "stage"
                }
            }
            AnimatedContent(
                targetState = shownPage,
                modifier = modifier,
                transitionSpec = transitionSpec,
                label = "native-route",
                contentKey = routeKeyOf,
            ) { routePage ->
                sceneRouteContent(
                    scope,
                    selection,
                    host,
                    holder,
                    f,
                    list,
                    this,
                    routePage,
                )
            }
        }

        @Composable
        private fun sceneRouteContent(
            scope: SharedTransitionScope,
            selection: CoverSelection,
            host: ComposeChromeHost,
            holder: SaveableStateHolder,
            f: Float,
            list: List<Any>,
            animatedContentScope: AnimatedContentScope,
            page: NativePage?,
        ) {
            if (page == null) {
                // A null page still gets full-size content, so the "stage" key has something to
                // animate to and from.
                Box(Modifier.fillMaxSize())
            } else {
                val routeKey = NativeMotionPolicy.pageRouteKey(page.key)
                // The binding is created once per route, using the direction in effect when the
                // route was entered.
                val binding = remember(routeKey) { selection.enter(routeKey, host.backwards) }
                CompositionLocalProvider(
                    LocalCoverScope provides CoverScope(
                        scope,
                        animatedContentScope,
                        routeKey,
                        selection,
                        binding,
                    ),
                    LocalDetailReveal provides rememberDetailReveal(animatedContentScope),
                ) {
                    LaunchedEffect(routeKey) { }
                    DisposableEffect(routeKey) {
                        // Keep the most recently shown pages' saved state, dropping the oldest past the cap.
                        host.savedPageKeys.remove(routeKey)
                        host.savedPageKeys.add(routeKey)
                        while (host.savedPageKeys.size > DETAIL_PAGE_CAP) {
                            val oldest = host.savedPageKeys.first()
                            host.savedPageKeys.remove(oldest)
                            // The saved state of the evicted route is dropped along with its key.
                            // With a cap of 12, the 13th distinct route drops the state of the
                            // least recently entered one.
                            holder.removeState(oldest)
                        }
                        // Leaving a page keeps its saved state. Only the cap loop above ever
                        // removes it.
                        onDispose { }
                    }
                    val density = LocalDensity.current
                    val f2 = host.web.width / page.viewport
                    // Content is drawn only for a finite, positive scale. NaN fails both
                    // comparisons, infinity fails the first, and zero or negative fails the
                    // second.
                    if (Math.abs(f2) <= Float.MAX_VALUE && f2 > 0.0f) {
                        holder.SaveableStateProvider(routeKey) {
                            sceneSavedPageContent(page, f2, f, list, density, host, selection, routeKey)
                        }
                    }
                }
            }
        }
    }
}
