package io.github.gartarix.tingyu.chrome

import android.os.Build
import android.webkit.WebView
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.backdrops.LayerBackdrop
import com.kyant.backdrop.backdrops.layerBackdrop
import io.github.gartarix.tingyu.minimal.BridgeMinimalCommands
import io.github.gartarix.tingyu.minimal.MinimalPlayerRuntime
import io.github.gartarix.tingyu.minimal.MinimalQueue
import io.github.gartarix.tingyu.minimal.cover.CoverStackArtwork
import io.github.gartarix.tingyu.minimal.cover.CoverStackState
import org.json.JSONObject

/**
 * Hosts the given WebView inside Compose and draws the native chrome, pages, player cover and
 * panels around it. Layer state lives in Compose snapshot maps and the host's fields, so reads
 * during composition recompose when they change.
 */
class ComposeChromeHost(private val web: WebView) {
    private var graphicsMarker: (() -> Unit)? = null
    private var pageListener: NativePageActionListener? = null
    private var stageLayoutListener: ((JSONObject) -> Unit)? = null
    private var stageLayout = JSONObject()
    private val brandLaunch = BrandLaunchState()
    internal val minimal = MinimalPlayerRuntime()
    private val minimalCommands = BridgeMinimalCommands(web)
    private val queueCommands = BridgeMinimalCommands(web)
    internal val graphics = GraphicsProbe()
    private val liveChrome = mutableStateMapOf<String, Boolean>()
    private val clocks = mutableStateMapOf<String, ChromeTimeline>()
    private val panelHost = TyPanelHost()
    private val cache = NativeShellCache(web)
    private val stageExit = NativeStageExit()
    private val minimalCoverStack = CoverStackState()
    private val minimalCoverArtwork = CoverStackArtwork()

    /**
     * Every layer here is a sibling placed by zIndex. From bottom to top: shell -1 (off stage),
     * page layer 0 or 1, footers 2, stage controls 2.6, cover 0.5 or 3, stage-exit touch blocker
     * 4, queue and tools panels 6, panel host 9, sleep menu 10, probe label 20, brand launch shell
     * 100. Changing any one value can reorder the others.
     */
    @OptIn(ExperimentalSharedTransitionApi::class)
    @Composable
    private fun sceneBoxContent(
        scope: BoxWithConstraintsScope,
        host: ComposeChromeHost,
        surfaces: List<ChromeSurface>,
        footerSurfaces: List<ChromeSurface>,
        lastDestination: String,
        detailOpen: Boolean,
        footerPinned: Boolean,
        settingsFooter: Boolean,
        instantMotion: Boolean,
        anchor: PlayerArtworkAnchor,
        panelMode: Boolean,
        webStage: Boolean,
        morph: MinimalPlayerMorph?,
        stageHandedOff: Boolean,
        exitHandedOff: Boolean,
        stageSettled: Boolean,
        brandAlpha: State<Float>,
        palette: InterfacePalette,
        stageSampling: Boolean,
        webBackdrop: Boolean,
        shellBackdrop: LayerBackdrop,
        chromeBackdrop: LayerBackdrop,
        stageProgress: State<Float>,
        interactionState: MutableState<Boolean?>,
        liquidSource: MutableState<Backdrop?>,
        miniBounds: MutableState<Rect?>,
        liquidFrom: State<Backdrop?>,
        liquidTo: State<Backdrop?>,
        stageOffset: State<Float>,
        coverVisible: Boolean,
        page: NativePage?,
        resumeRequested: Boolean,
        warmupDone: MutableState<Boolean>,
        queue: State<MinimalQueue>,
        pagesVisible: Boolean,
        selection: CoverSelection,
        holder: SaveableStateHolder,
        miniHeld: State<Boolean>,
        ui: MiniSleepUi,
        panelState: State<Boolean?>,
    ) {
        val density = LocalDensity.current
        val maxWidth = scope.maxWidth.value
        val maxHeight = scope.maxHeight.value
        // A negative host inset means none was reported. The fallback converts the status-bar
        // inset from px to dp; for example, 66px at density 2.75 gives 24dp.
        val nativeTop = if (host.nativeTop >= 0f) host.nativeTop else WindowInsets.statusBars.getTop(density) / density.density
        val nativeBottom = if (host.nativeBottom >= 0f) host.nativeBottom else WindowInsets.navigationBars.getBottom(density) / density.density
        val bottom = WindowInsets.ime.getBottom(density)
        // maxHeight is in dp, so this is px; for example, 800dp at density 2.75 gives 2200px.
        val heightPx = maxHeight * density.density
        val screenHeight = host.web.resources.displayMetrics.heightPixels.toFloat()
        val location = IntArray(2)
        host.web.getLocationOnScreen(location)
        // True when the web view reaches to within 24dp of the screen bottom.
        val webAtBottom = location[1] + host.web.height >= screenHeight - density.density * 24f
        val keyboardPx = chromeKeyboardPx(host.nativeIme, bottom, webAtBottom, screenHeight, heightPx, density.density)
        // The IME counts as shown while it is still animating, before any height is reported, so
        // footers hide at the start of the slide.
        val keyboardShown = host.imeAnimating || keyboardPx > 0f
        val stageSurface = surfaces.firstOrNull { surface -> surface.id == "stage" }
        val stageControlsVisible = stageSurface != null && !stageSurface.controlsHidden
        val stageRect = NativeFooterLayout.rect("stage", maxWidth, maxHeight, nativeTop, nativeBottom, false)
        val stageReduced = host.reducedMotion || stageSurface?.reducedMotion == true
        // animateFloatAsState starts at its target on first composition. When any key changes, the
        // controls jump straight to their presence value instead of animating from the old state.
        val stageControls = key(host.destination == "stage", host.stageVisible, maxWidth > maxHeight) {
            animateFloatAsState(
                targetValue = if (stageControlsVisible) 1.0f else 0.0f,
                animationSpec = tween(durationMillis = if (stageReduced) 0 else 240),
                label = "stage-controls-presence"
            )
        }
        // The lambda is remembered on its inputs so SideEffect gets a stable callback. It reads
        // destination and stageVisible when it runs, not when it is built.
        val publishStageLayout = remember(maxWidth, maxHeight, nativeBottom, stageRect, stageControlsVisible, stageReduced, host) {
            {
                val layout = stageSubtitleLayout(maxWidth, maxHeight, nativeBottom, stageRect, stageControlsVisible, stageReduced)
                    .put("active", host.destination == "stage" && host.stageVisible)
                // JSONObject has no value equality, so the serialized text is compared. The
                // listener fires only when the layout actually changed, not on every
                // recomposition.
                if (layout.toString() != host.stageLayout.toString()) {
                    host.stageLayout = layout
                    host.stageLayoutListener?.invoke(layout)
                }
            }
        }
        SideEffect(publishStageLayout)
        val lastNav = remember { mutableStateOf<ChromeSurface?>(null) }
        // Last enabled nav and mini surfaces, kept so the footers can finish animating out.
        val footerCache = remember { mutableStateMapOf<String, ChromeSurface>() }
        val cacheFooters = remember(host, footerSurfaces) {
            {
                // While a web overlay is up, the footer cache is emptied so no stale nav or mini
                // surface can reappear from it.
                if (host.webOverlay) {
                    footerCache.clear()
                } else {
                    for (surface in footerSurfaces) {
                        if (surface.enabled && (surface.id == "nav" || surface.id == "mini")) {
                            footerCache[surface.id] = surface
                        }
                    }
                }
            }
        }
        SideEffect(cacheFooters)
        val navVisible = NativeFooterLayout.targetVisible("nav", host.destination, lastDestination, host.pendingStageEntry, host.stageExit.active, detailOpen, maxWidth, footerPinned, settingsFooter, host.webOverlay, keyboardShown)
        val miniVisible = NativeFooterLayout.targetVisible("mini", host.destination, lastDestination, host.pendingStageEntry, host.stageExit.active, detailOpen, maxWidth, footerPinned, settingsFooter, host.webOverlay, keyboardShown)
        val navPresence = animateFloatAsState(
            targetValue = if (navVisible) 1.0f else 0.0f,
            animationSpec = if (instantMotion) {
                snap()
            } else if (navVisible && host.stageExit.active) {
                tween(
                    durationMillis = 280,
                    delayMillis = 90,
                    easing = CubicBezierEasing(0.22f, 1f, 0.36f, 1f)
                )
            } else if (navVisible) {
                tween(
                    durationMillis = 250,
                    easing = CubicBezierEasing(0.22f, 1f, 0.36f, 1f)
                )
            } else {
                tween(
                    durationMillis = 220,
                    easing = CubicBezierEasing(0.32f, 0f, 0.67f, 0f)
                )
            },
            label = "nav-footer-presence"
        )
        val miniPresence = animateFloatAsState(
            targetValue = if (miniVisible) 1.0f else 0.0f,
            animationSpec = if (instantMotion) {
                snap()
            } else if (miniVisible) {
                tween(
                    durationMillis = 250,
                    easing = CubicBezierEasing(0.22f, 1f, 0.36f, 1f)
                )
            } else {
                tween(
                    durationMillis = 220,
                    easing = CubicBezierEasing(0.32f, 0f, 0.67f, 0f)
                )
            },
            label = "mini-footer-presence"
        )
        // Footer tops are in px (dp top × density) for the shared pages. The list is empty while
        // the keyboard is up.
        val footerTops = when {
            keyboardShown -> emptyList()
            else -> listOf("nav", "mini").mapNotNull { footer ->
                when {
                    // A footer with no live surface counts only if the boot seed would draw it.
                    !surfaces.any { surface -> surface.id == footer } && !ChromeBootSeed.shouldSeed(footer, host.destination, host.firstHomeFrame, host.webOverlay, host.liveChrome) -> null
                    !NativeFooterLayout.visible(footer, host.destination, host.collectionDetail, maxWidth, settingsFooter = settingsFooter) -> null
                    else -> chromeFooterRect(footer, maxWidth, maxHeight, nativeTop, nativeBottom, density.density, keyboardPx, host.collectionDetail).top * density.density
                }
            }
        }
        // Home with tab 1 is cached as "library". Any destination outside the listed set, such as
        // "stage", reuses the home page.
        val pageKey = when {
            host.destination == "home" && host.selectedTab == 1 -> "library"
            setOf("home", "collection", "search", "settings").contains(host.destination) -> host.destination
            else -> "home"
        }
        val homePage = remember(pageKey, maxWidth, maxHeight, nativeTop, nativeBottom) {
            // The cached page is keyed on top inset only, so the bottom inset is swapped in on
            // each copy.
            host.cache.page(pageKey, maxWidth, maxHeight, nativeTop).copy(bottom = nativeBottom)
        }
        // Warm-up runs only during the brand launch and only until onWarm flips warmupDone. The
        // callback is remembered so StartupSurfaceWarmup sees a stable lambda.
        if (host.brandLaunch.active && !warmupDone.value) {
            val onWarm = remember { { warmupDone.value = true } }
            StartupSurfaceWarmup(
                host.cache,
                maxWidth,
                maxHeight,
                nativeTop,
                nativeBottom,
                host.minimal,
                host.minimalCommands,
                queue.value,
                host.minimalCoverStack,
                host.minimalCoverArtwork,
                anchor,
                panelMode,
                host.minimalPlayerEnabled(),
                onWarm
            )
        }
        if (host.graphics.enabled && host.graphics.mode != GraphicsProbeMode.C31) {
            // Each mount adds one to layerMounts and its disposal subtracts it. If the condition
            // turns false, the effect leaves composition and the count stays balanced.
            DisposableEffect(Unit) {
                host.graphics.layerMounts += 1
                onDispose {
                    host.graphics.layerMounts -= 1
                }
            }
        }
        // && binds tighter than ||. The morph applies while entering the stage before handoff, or
        // while exiting before the exit handoff.
        val morphStage = !webStage && !host.webOverlay && morph != null &&
            (host.destination == "stage" && !stageHandedOff || host.stageExit.active && !exitHandedOff)
        val webOwnsPixels = webOwnsRoutePixels(host.destination, host.webOverlay, host.stageExit.active) && !exitHandedOff
        val shellModifier = Modifier
            .fillMaxSize()
            .zIndex(
                when {
                    // The brand launch puts the shell above everything. During stage, overlay or
                    // exit, the shell rises above the page layer: the morph at 2.2 sits above the
                    // footers but under the stage controls (2.6), and an unsettled stage at 0.5
                    // sits under the footers. Otherwise the web sits below all native layers.
                    host.brandLaunch.active -> 100.0f
                    host.destination == "stage" && !stageHandedOff || host.webOverlay || host.stageExit.active && !exitHandedOff -> when {
                        morphStage -> 2.2f
                        host.destination == "stage" && !stageSettled -> 0.5f
                        else -> 1.25f
                    }
                    else -> -1.0f
                }
            )
            .graphicsLayer {
                // brandAlpha is read inside the layer block, so its frames update the layer
                // without recomposing this function.
                alpha = if (host.brandLaunch.active) brandAlpha.value else 1f
            }
            .then(if (host.brandLaunch.active) Modifier.background(palette.launch) else Modifier)
            .then(if (morphStage) Modifier.minimalPlayerContainer(morph) else Modifier)
            .then(if (!stageSampling && Build.VERSION.SDK_INT >= 31 && webBackdrop) Modifier.layerBackdrop(shellBackdrop) else Modifier)
        Box(shellModifier) {
            // The factory hands back the host's existing WebView, not a new one, so the same
            // instance is what gets placed here.
            AndroidView(
                factory = { host.web },
                modifier = Modifier
                    .fillMaxSize()
                    .then(
                        if (stageSampling && host.graphics.mode != GraphicsProbeMode.C31) {
                            Modifier.graphicsLayer {
                                alpha = if (Build.VERSION.SDK_INT >= 31) 0.999f else 1f
                            }
                        } else {
                            Modifier
                        }
                    )
                    .then(
                        if (webStage) {
                            // On a web stage, the web is drawn only while it owns the route's
                            // pixels and is fully transparent otherwise.
                            Modifier.graphicsLayer { alpha = if (webOwnsPixels) 1f else 0f }
                        } else if (morphStage) {
                            Modifier.minimalStageCanvas(morph, webOwnsPixels)
                        } else {
                            Modifier.liquidPlayer(liquidSource.value, liquidFrom, host.stageExit, liquidTo, webOwnsPixels)
                        }
                    )
                    .graphicsLayer { webLayer(webStage, host, maxHeight, density, stageOffset, this) }
            )
            if (host.brandLaunch.active) {
                BrandLaunchSurface(palette, host.reducedMotion || host.brandLaunch.reduced)
            }
        }
        // The page layer sits above the shell (-1) away from the stage and drops to 0 on the
        // stage.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .zIndex(if (host.destination != "stage") 1.0f else 0.0f)
                .then(
                    if (stageSampling && Build.VERSION.SDK_INT >= 31 && host.graphics.sampleStage(host.destination)) {
                        Modifier.layerBackdrop(chromeBackdrop)
                    } else {
                        Modifier
                    }
                )
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .zIndex(1.0f)
                    .then(if (!stageSampling && Build.VERSION.SDK_INT >= 31) Modifier.layerBackdrop(chromeBackdrop) else Modifier)
            ) {
                // A static home page with a no-op action handler covers the first home frame until
                // a real page arrives.
                if (page == null && host.firstHomeFrame && host.destination == "home") {
                    NativePageView(homePage, Modifier.fillMaxSize().zIndex(1.0f), onAction = { _: String, _: String, _: Double -> })
                }
                SharedTransitionLayout {
                    SharedPages(host, pagesVisible, page, density, instantMotion, selection, holder, heightPx, footerTops, this)
                }
            }
        }
        if (host.firstHomeFrame && host.destination == "home" && !host.webOverlay) {
            // This runs once per entry into the first-home-frame state and restarts if the
            // condition turns false and then true again.
            LaunchedEffect(Unit) { homeFrameEffect() }
        }
        val surfaceMap = surfaces.associateBy { it.id }.toMutableMap()
        for (id in listOf("nav", "mini", "stage")) {
            // key(id) ties each footer's remembered state and effects to its id, not to its loop
            // position.
            key(id) {
                val liveSurface = surfaceMap[id]
                val selectedTab = host.selectedTab
                val startupSelected = host.startupSelected
                val firstHomeFrame = host.firstHomeFrame
                val destination = host.destination
                val webOverlay = host.webOverlay
                val collectionDetail = host.collectionDetail
                // Host fields are copied into locals so that each one is a remember key. A seed is
                // built only when no live surface exists and the boot seed and layout both allow
                // it.
                val seededSurface = remember(
                    id,
                    liveSurface,
                    maxWidth,
                    maxHeight,
                    nativeBottom,
                    nativeTop,
                    selectedTab,
                    startupSelected,
                    firstHomeFrame,
                    destination,
                    webOverlay,
                    collectionDetail
                ) {
                    when {
                        liveSurface != null -> null
                        ChromeBootSeed.shouldSeed(id, host.destination, host.firstHomeFrame, host.webOverlay, host.liveChrome) &&
                            NativeFooterLayout.visible(id, host.destination, host.collectionDetail, maxWidth, settingsFooter = settingsFooter) -> {
                            val chrome = host.cache.chrome(id, maxWidth, maxHeight, nativeBottom, nativeTop)
                            if (id == "nav") {
                                // A seeded nav gets the startup tab so it draws the right
                                // selection before live data comes in.
                                chrome.copy(startupTab = host.startupSelected ?: host.selectedTab)
                            } else {
                                chrome
                            }
                        }
                        else -> null
                    }
                }
                // Without a morph, the mini fades over the first quarter of stage progress.
                // Progress 0.1 gives alpha 0.6, and 0.25 or more gives 0.
                val miniAlpha = when {
                    host.destination == "stage" -> when {
                        morph != null -> morph.miniAlpha()
                        else -> (1.0f - stageProgress.value * 4.0f).coerceIn(0.0f, 1.0f)
                    }
                    else -> 1.0f
                }
                // A footer is kept while its presence is above 0.001, so the exit animation still
                // has a surface to draw after it stops being visible.
                val retained = when (id) {
                    "nav" -> navVisible || navPresence.value > 0.001f
                    "mini" -> when {
                        !miniVisible && !(miniPresence.value > 0.001f) -> false
                        // On the stage, a fully transparent mini is dropped unless a stage exit is
                        // running or the mini is held.
                        host.destination == "stage" && !(miniAlpha > 0.001f) && !host.stageExit.active && !miniHeld.value -> false
                        else -> true
                    }
                    else -> false
                }
                // Fallback order: live surface, boot seed, then the cached footer for a retained
                // id, then the last nav for nav only.
                val surface = liveSurface ?: seededSurface ?: if (retained) {
                    footerCache[id] ?: if (id == "nav") lastNav.value else null
                } else {
                    null
                }
                if (surface != null) {
                    if (id == "nav" && liveSurface != null) {
                        // The caches are written after composition, so the next frame can fall
                        // back to this surface once the live one goes away.
                        SideEffect { keepNavSurface(liveSurface, footerCache, lastNav) }
                    }
                    if (id == "mini" && liveSurface != null) {
                        SideEffect { footerCache["mini"] = liveSurface }
                    }
                    // startupSelected wins. Search maps to 2 and settings to 3; other destinations
                    // clamp the tab to 0..1.
                    val selectedIndex = host.startupSelected ?: when (host.destination) {
                        "search" -> 2
                        "settings" -> 3
                        else -> host.selectedTab.coerceIn(0, 1)
                    }
                    val paint = interfacePaint(surface, palette)
                    val painted = when (id) {
                        "nav" -> paint.copy(
                            hidden = keyboardShown || liveSurface != null && paint.disabled || host.destination == "settings" && !settingsFooter,
                            startupTab = selectedIndex
                        )
                        else -> paint
                    }
                    val rect = chromeFooterRect(id, maxWidth, maxHeight, nativeTop, nativeBottom, density.density, keyboardPx, detailOpen)
                    // This restarts when the id changes, when a seed is swapped for a live
                    // surface, or when the session changes. The rect is captured at launch, so
                    // rect changes alone do not restart it.
                    LaunchedEffect(id, liveSurface == null, painted.session) {
                        ChromeSurfaceEffects.run(liveSurface, id, painted, rect, nativeBottom, maxWidth, maxHeight)
                    }
                    // settled starts false for each id, so the first placement always snaps and
                    // only later moves can spring.
                    val settled = remember(id) { mutableStateOf(false) }
                    LaunchedEffect(id) {
                        ChromeSurfaceEffects.track(settled)
                    }
                    // A spring is used only off the stage, with no keyboard, while focused and
                    // active, without reduced motion, and once settled. Every other case jumps
                    // straight to the new top.
                    val containerSpringAnimSpec: FiniteAnimationSpec<Float> =
                        if (id != "stage" && !(keyboardPx > 0f) && host.focused && host.active &&
                            !painted.reducedMotion && !host.reducedMotion && settled.value
                        ) {
                            spring(NativeMotionPolicy.damping, NativeMotionPolicy.stiffness)
                        } else {
                            snap()
                        }
                    val chromeY = animateFloatAsState(
                        targetValue = rect.top,
                        animationSpec = containerSpringAnimSpec,
                        label = "native-chrome-y"
                    )
                    val onAction: (String, Double) -> Unit = { action, value ->
                        onChromeAction(
                            host,
                            id,
                            painted,
                            keyboardShown,
                            settingsFooter,
                            navVisible,
                            miniVisible,
                            liveSurface,
                            rect,
                            density,
                            navPresence,
                            miniPresence,
                            chromeY,
                            interactionState,
                            miniBounds,
                            liquidSource,
                            action,
                            value
                        )
                    }
                    val chromeModifier = Modifier
                        .zIndex(2.0f)
                        .offset { chromeOffset(density, rect, chromeY, this) }
                        .size(Dp(rect.width), Dp(rect.height))
                        .graphicsLayer {
                            chromeLayer(
                                id,
                                maxWidth,
                                maxHeight,
                                rect,
                                density,
                                keyboardShown,
                                host,
                                miniAlpha,
                                stageControls,
                                miniPresence,
                                navPresence,
                                this
                            )
                        }
                        .chromeInteraction(onAction)
                    when (id) {
                        "nav" -> ChromeNavigation(painted, chromeBackdrop, chromeModifier, onAction)
                        "mini" -> ChromeMiniPlayer(
                            painted,
                            if (liveSurface == null) null else host.clocks[id],
                            chromeBackdrop,
                            chromeModifier,
                            host.minimal,
                            { bounds -> miniBounds.value = bounds },
                            onAction
                        )
                        "stage" -> Box(
                            Modifier
                                .fillMaxSize()
                                .zIndex(2.6f)
                                .then(
                                    if (webStage) {
                                        Modifier
                                    } else if (morph != null) {
                                        Modifier.minimalSection("controls")
                                    } else {
                                        Modifier.liquidPlayer(liquidSource.value, liquidFrom, host.stageExit, liquidTo)
                                    }
                                )
                                .graphicsLayer { stageControlsLayer(webStage, maxHeight, density, stageOffset, this) }
                        ) {
                            ChromeStagePlayer(
                                painted,
                                host.clocks[id],
                                if (stageSampling) chromeBackdrop else shellBackdrop,
                                chromeModifier,
                                onAction
                            )
                        }
                    }
                }
            }
        }
        // minimalCoverHold keeps the cover mounted after it stops being visible.
        val coverShown = coverVisible || host.minimalCoverHold
        // The cover rises to 3, above the footers and stage controls but below the exit touch
        // blocker, only while visible and not settled, and only if not returning from settings or
        // the stage is visible.
        val coverZ = when {
            !coverVisible -> 0.5f
            stageSettled -> 0.5f
            !host.returningFromSettings -> 3f
            host.stageVisible -> 3f
            else -> 0.5f
        }
        // NONE removes the cover at once. SLIDE_AND_FADE moves it down by its full height over
        // 300ms while it fades out in 200ms.
        val coverExit = when (MinimalPlayerExitPolicy.exit(host.destination, page != null, host.minimalCollapseCommitted)) {
            MinimalPlayerExitPolicy.Exit.NONE -> ExitTransition.None
            MinimalPlayerExitPolicy.Exit.SLIDE_AND_FADE ->
                slideOutVertically(
                    animationSpec = tween(
                        durationMillis = 300,
                        easing = TingYuMotion.stageExit
                    ),
                    targetOffsetY = { it }
                ).plus(fadeOut(animationSpec = tween(durationMillis = 200)))
        }
        AnimatedVisibility(
            visible = coverShown,
            modifier = Modifier
                .fillMaxSize()
                .zIndex(coverZ)
                .then(
                    if (morph != null) {
                        Modifier.minimalPlayerContainer(morph)
                    } else {
                        Modifier.liquidPlayer(liquidSource.value, liquidFrom, host.stageExit, liquidTo)
                    }
                ),
            enter = EnterTransition.None,
            exit = coverExit
        ) {
            MinimalPlayerCover(host, ui, anchor, panelMode, nativeTop, nativeBottom, queue, this)
        }
        LaunchedEffect(host.minimalCoverHold, page?.key) { minimalCoverEffect(host, page) }
        LaunchedEffect(resumeRequested, host.minimalResumePending) { minimalResumeEffect(resumeRequested, host) }
        LaunchedEffect(host.minimalSessionToken) { minimalSessionEffect(host) }
        // Dismissing clears the local flag and also tells the bridge the queue is closed.
        TyPanelOverlay(host.queueOpen, panelMode, Modifier.fillMaxSize().zIndex(6.0f), {
            host.queueOpen = false
            host.queueCommands.closeQueue()
        }) {
            QueuePanel(host, panelMode, queue, panelState)
        }
        val lastToolsPage = remember { mutableStateOf("") }
        LaunchedEffect(host.toolsPage) { toolsEffect(host, lastToolsPage) }
        TyPanelOverlay(host.toolsPage.isNotEmpty(), panelMode, Modifier.fillMaxSize().zIndex(6.0f), {
            host.closeNativeTools()
        }) {
            val tools = host.minimal.tools.collectAsState()
            // An empty toolsPage falls back to lastToolsPage, so the panel still has a page to
            // show while it closes.
            val toolsPage = host.toolsPage.ifEmpty { lastToolsPage.value }
            AnimatedContent(
                targetState = toolsPage,
                transitionSpec = {
                    val direction = if (initialState == "quality" && (targetState == "effects" || targetState == "lx")) 1 else -1
                    slideInHorizontally(
                        animationSpec = tween(
                            durationMillis = 220,
                            easing = TingYuMotion.emphasized
                        ),
                        initialOffsetX = { it * direction / 5 }
                    ).plus(
                        fadeIn(
                            animationSpec = tween(
                                durationMillis = 180,
                                easing = TingYuMotion.emphasized
                            )
                        )
                    ) togetherWith slideOutHorizontally(
                        animationSpec = tween(
                            durationMillis = 180,
                            easing = TingYuMotion.stageExit
                        ),
                        targetOffsetX = { -it * direction / 6 }
                    ).plus(
                        fadeOut(
                            animationSpec = tween(
                                durationMillis = 140,
                                easing = TingYuMotion.stageExit
                            )
                        )
                    )
                },
                label = "minimal-tools-sheet-page"
            ) { shownPage: String ->
                ToolsPage(panelMode, host, tools, panelState, this, shownPage)
            }
        }
        // The blocker sits above the footers, stage controls and cover but below the panels at 6
        // and higher.
        if (host.stageExit.active) {
            // Full-screen layer that takes all touches while the stage exits.
            Box(
                Modifier
                    .fillMaxSize()
                    .zIndex(4.0f)
                    .pointerInput(Unit) {
                        awaitPointerEventScope {
                            while (true) {
                                // Every change is consumed so nothing underneath reacts. The loop
                                // ends only when pointerInput is cancelled as this Box leaves
                                // composition.
                                awaitPointerEvent().changes.forEach { it.consume() }
                            }
                        }
                    }
            )
        }
        if (host.graphics.enabled) {
            // This appears only while the graphics probe is on; tapping it invokes graphicsMarker.
            Text(
                "N · 记闪烁",
                Modifier
                    .zIndex(20.0f)
                    .offset(12.dp, (nativeTop + 3).dp)
                    .background(Color(3708364060L))
                    .clickable { host.graphicsMarker?.invoke() }
                    .padding(horizontal = 5.dp, vertical = 3.dp),
                color = Color(4290314211L),
                fontSize = 10.sp
            )
        }
        val handoffRetry = remember { mutableStateOf(false) }
        val presented = host.presented
        LaunchedEffect(host.destination, presented?.key, host.webOverlay) { settingsEffect(host, handoffRetry) }
        // The fallback shows on a local retry request or when the host reports a failed settings
        // handoff.
        if (handoffRetry.value || host.settingsHandoffFailed) {
            NativePageFallbackPanel(
                host.destination,
                LocalInterfacePalette.current.light,
                Modifier
                    .fillMaxSize()
                    .zIndex(1.5f)
                    .drawWithContent {
                        drawContent()
                        // After each draw while the handoff has failed, completion is posted to
                        // the web view's thread. The identity check runs completion at most once,
                        // and only for the handoff that is still current; a handoff replaced or
                        // cleared in between is skipped.
                        val handoff = host.settingsDrawHandoff
                        if (handoff != null && host.settingsHandoffFailed) {
                            handoff.afterDraw { completion ->
                                host.web.post {
                                    if (host.settingsDrawHandoff === handoff) {
                                        host.settingsDrawHandoff = null
                                        completion()
                                    }
                                }
                            }
                        }
                    },
                {
                    // Both flags are cleared before the refresh is requested, so the fallback
                    // hides until a new failure is reported.
                    handoffRetry.value = false
                    host.settingsHandoffFailed = false
                    host.pageListener?.onAction(host.destination, "", "", "__refresh", "manual-retry", 0.0)
                }
            )
        }
        // sleepMenuOpen stays set while hidden, so the menu comes back once the overlay closes or
        // the stage exit ends.
        val sleepMenuShown = host.sleepMenuOpen && !host.webOverlay && host.active && !host.stageExit.active
        TyPanelOverlay(sleepMenuShown, panelMode, Modifier.fillMaxSize().zIndex(10.0f), {
            host.sleepMenuOpen = false
        }) {
            SleepPanel(ui, nativeTop, nativeBottom, panelMode, host)
        }
        SupportSheetLayer(host.supportSheet, host.supportCopyJson, panelMode, {
            host.supportSheet = null
        })
        // The panel host sits at 9, under the sleep menu at 10.
        TyPanelLayer(host.panelHost, panelMode, Modifier.fillMaxSize().zIndex(9.0f))
    }
}
