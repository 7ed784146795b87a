package io.github.gartarix.tingyu.chrome

import android.app.Activity
import android.content.res.Configuration
import android.os.Build
import android.util.Log
import android.webkit.WebView
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalConfiguration
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import io.github.gartarix.tingyu.NativeKeepScreenOn
import io.github.gartarix.tingyu.minimal.MinimalPlayerRuntime
import io.github.gartarix.tingyu.minimal.cover.CoverStackArtwork
import kotlinx.coroutines.delay
import org.json.JSONObject

class ComposeChromeHost {
    private var host: ComposeView?
    private val web: WebView
    private var listener: ChromeActionListener
    private val brandLaunch: BrandLaunchState
    internal val minimal: MinimalPlayerRuntime
    internal val graphics: GraphicsProbe
    private val webSamplingLayer: WebSamplingLayer
    private val surfaces: SnapshotStateMap<String, ChromeSurface>
    private val pages: SnapshotStateMap<String, NativePage>
    private val stageExit: NativeStageExit
    private val minimalCoverArtwork: CoverStackArtwork
    private var pageTarget: String

    // Root chrome composition: startup trace, stage and player effects, footer surfaces and content.
    @androidx.compose.runtime.Composable
    private fun Scene() {
        androidx.compose.runtime.LaunchedEffect(Unit) {
            // Suspends until the first frame after this composition, so the mark fires once per
            // scene entry, not on every recomposition.
            androidx.compose.runtime.withFrameNanos {
                NavigationTiming.mark("first-native-frame")
                Log.i("TingyuEntry", "first-native-frame pages=${pages.size} surfaces=${surfaces.size}")
                if (StartupTrace.enabled()) {
                    val data = JSONObject()
                    // JSONObject.put declares a checked JSONException; a failure here only drops
                    // fields, and the trace is still recorded.
                    runCatching {
                        data.put("pages", pages.size)
                        data.put("surfaces", surfaces.size)
                        data.put("presented", presented?.key)
                    }
                    StartupTrace.record("first-native-frame", data)
                }
            }
        }
        val configuration = LocalConfiguration.current
        // Only an explicit not-night mode counts as light; an undefined night mode resolves as
        // dark.
        val systemLight = (configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_NO
        val light = InterfaceAppearance.resolve(appearanceMode, systemLight)
        // Animation pauses under reduced motion or when the host is inactive.
        val paused = reducedMotion || !active
        val appearanceStyle = appearanceStyle
        val palette = rememberLiquidPalette(light, appearanceStyle, paused)
        val coverSelection = remember { CoverSelection() }
        val motionOrigin = remember { MotionOrigin() }
        val dpWidth = configuration.screenWidthDp
        val dpHeight = configuration.screenHeightDp
        // Keyed on screen size, so a rotation or resize drops anchors and rects measured for the
        // old layout.
        val playerArtworkAnchor = remember(dpWidth, dpHeight) { PlayerArtworkAnchor() }
        val stageRect = remember(dpWidth, dpHeight) { mutableStateOf<androidx.compose.ui.geometry.Rect?>(null) }
        val playerPanelOrigin = remember(dpWidth, dpHeight) { mutableStateOf<androidx.compose.ui.geometry.Rect?>(null) }
        val playerOrigin = remember(dpWidth, dpHeight) { mutableStateOf<androidx.compose.ui.geometry.Rect?>(null) }
        val scenePage = destination
        val sceneStagePending = pendingStageEntry
        LaunchedEffect(scenePage, sceneStagePending) {
            // The keys only restart the effect; the check re-reads live state, and origins are
            // cleared only when off stage with no stage entry pending.
            if (destination != "stage" && !pendingStageEntry) {
                playerOrigin.value = null
                playerPanelOrigin.value = null
            }
        }
        val settingsPage = destination
        val settingsReturn = returningFromSettings
        LaunchedEffect(settingsPage, settingsReturn) {
            if (destination == "stage" && returningFromSettings) {
                // Restarting on either key cancels this wait, so the flag clears only after 240 ms
                // spent on the stage.
                delay(240L)
                returningFromSettings = false
            }
        }
        val activity = web.context as? Activity
        DisposableEffect(light, destination, surfaces["stage"]?.light) {
            if (activity != null) {
                InterfaceAppearance.route(
                    activity,
                    destination == "stage",
                    surfaces["stage"]?.light ?: false,
                )
            }
            // Nothing is undone on dispose; the last routed appearance stays until the keys change
            // and route runs again.
            onDispose { }
        }
        val miniSleep = rememberMiniSleepUi(active && focused)
        val webBackdrop = rememberLayerBackdrop()
        val nativeBackdrop = rememberLayerBackdrop()
        val nativeExit = rememberStageExitProgress(
            stageExit,
            reducedMotion,
            playerPanelOrigin.value != null,
        )
        val boundState = minimal.bound.collectAsState()
        val playerArtwork = minimal.artwork.collectAsState()
        // Runs after every successful composition, so the cover stack is reseeded with the latest
        // song key and bitmap.
        androidx.compose.runtime.SideEffect {
            minimalCoverArtwork.seed(playerArtwork.value.songKey, playerArtwork.value.bitmap)
        }
        // Remembered per runtime so recomposition does not rebuild the flow; the initial value
        // comes from the current state.
        val playerPresentations = remember(minimal) { minimal.state.hostPresentations() }
        val playerState = playerPresentations
            .collectAsState(minimal.state.value.hostPresentation())
        val playerQueue = minimal.queue.collectAsState()
        val playerProgress = minimalPlayerEnabled() && boundState.value && !webOverlay &&
            destination == "stage" && playerPresentation == "minimal"
        val playerDetour = playerState.value.stageMotionDetour
        val playerDetourToken = playerState.value.stageMotionToken
        val detourProgress = rememberPlayerDetourProgress(
            playerProgress,
            playerDetour,
            paused,
            playerDetourToken,
        ) { opening, token ->
            val playerSession = minimal.session()
            // Skipped when no player session exists. For example, token 3 opening sends 7.0 and
            // token 3 closing sends 6.0.
            if (playerSession.isNotEmpty()) {
                // Token and direction travel as one number: token * 2 plus 1 when opening.
                listener.onAction("minimal", playerSession, "stageMotionFinished", token * 2.0 + if (opening) 1.0 else 0.0)
            }
        }
        val detourActive = remember(playerProgress, detourProgress) {
            derivedStateOf {
                // Values within 0.0001 of 1 count as finished, so float drift at the end of the
                // animation does not leave the detour active.
                playerProgress && detourProgress.value < 0.9999f
            }
        }
        val nativeDetour = playerState.value.stageMotionDetour || detourActive.value
        // The native player is hidden only when the minimal presentation is enabled but not yet
        // bound.
        val nativePlayerVisible = !(playerPresentation == "minimal" && minimalPlayerEnabled() && !boundState.value)
        val nativeStage = destination == "stage"
        val nativeResume = returningFromSettings || minimalResumePending
        val nativeExitActive = stageExit.active
        val nativeStageHasOrigin = playerPanelOrigin.value != null
        val liquidPlayerProgress = rememberLiquidPlayerProgress(
            nativeStage,
            nativeResume,
            paused,
            nativeExitActive,
            nativePlayerVisible,
            nativeStageHasOrigin,
        )
        val artworkMorph = playerPanelOrigin.value
        val artworkOrigin = playerOrigin.value
        val minimalMorph = remember(artworkMorph, artworkOrigin, liquidPlayerProgress, nativeExit, paused) {
            if (artworkMorph == null || artworkOrigin == null) {
                null
            } else {
                MinimalPlayerMorph(
                    artworkMorph,
                    artworkOrigin,
                    liquidPlayerProgress,
                    stageExit,
                    nativeExit,
                    paused,
                )
            }
        }
        val playerExtras = remember(liquidPlayerProgress, nativeExit) {
            derivedStateOf {
                // The whole if expression is the multiplier: with progress 1 and nativeExit 0.25
                // during an exit the extras fade to 0.75; otherwise they follow progress alone.
                liquidPlayerProgress.value * if (stageExit.active) 1f - nativeExit.value else 1f
            }
        }
        val stageHandoffActive = remember(liquidPlayerProgress) {
            derivedStateOf {
                destination == "stage" && liquidPlayerProgress.value < 0.9999f && !stageExit.active
            }
        }
        val minimalVisible = minimalPlayerEnabled() && destination == "stage" &&
            playerPresentation == "minimal" && !webOverlay && boundState.value
        val playerLive = minimalVisible && !nativeDetour && !stageExit.active
        // Keeps the screen awake only on page 1 of a live minimal player while this scene is
        // active, focused and free of overlays and exits.
        val tvWakeLyrics = minimalLyricsKeepOnEnabled &&
            playerLive && minimalCurrentPage == 1 && active && focused && !webOverlay && !stageExit.active
        androidx.compose.runtime.SideEffect {
            val keepOnActivity = web.context as? Activity
            // Attaches on every composition before the lyrics flag is set, so the flag always has
            // an activity when one exists.
            if (keepOnActivity != null) {
                NativeKeepScreenOn.attach(keepOnActivity)
            }
            NativeKeepScreenOn.setLyrics(tvWakeLyrics)
        }
        val sceneStageExit = stageExit.active && stageExit.minimal
        // During a stage exit with nothing presented, the returning item keeps rendering until the
        // exit ends.
        val renderedPresented = presented ?: stageExit.returning.takeIf { stageExit.active }
        val sceneBrowsingFooter = browsingFooter
        val renderedFooterRoute = sceneBrowsingFooter.route
        // On the stage, or while entering it, the footer's own detail applies; elsewhere the
        // collection detail does.
        val renderedFooterDetail = if (destination == "stage" || pendingStageEntry) {
            sceneBrowsingFooter.detail
        } else {
            collectionDetail
        }
        val renderedFooterArtist = if (destination == "stage" || pendingStageEntry) {
            sceneBrowsingFooter.artist
        } else {
            pageTarget.startsWith("collection:artist:")
        }
        // Starts false while the brand launch runs, which keeps the brand hidden until it is set.
        val startupCover = remember { mutableStateOf(!brandLaunch.active) }
        val renderedStageVisible = minimalPlayerEnabled() && destination == "stage" &&
            playerPresentation == "minimal" && !nativeDetour && !webOverlay
        val brandLaunchRuntime = brandLaunch
        val brandVisible = (renderedPresented != null || playerLive) && startupCover.value
        val brandReducedMotion = reducedMotion || brandLaunchRuntime.reduced
        // The web layer shows under the brand while an overlay, the web page or a non-minimal stage is up.
        val brandWebLayer = webOverlay || destination == "web" ||
            (destination == "stage" && !renderedStageVisible)
        val brandAlpha = brandLaunchAlpha(
            brandLaunchRuntime,
            brandVisible,
            brandReducedMotion,
            web,
            brandWebLayer,
        )
        val renderedSettingsRoot = NativeFooterLayout.settingsRoot(destination, pageTarget, settingsRootRequested)
        // During a settings handoff, the handoff footer replaces the stage surface.
        val rootSurfaces = if (settingsHandoff != null && handoffFooter != null) {
            surfaces.values.filterTo(mutableListOf()) { it.id != "stage" } +
                listOfNotNull(handoffFooter)
        } else {
            surfaces.values.toList()
        }
        // Overlays, and a pending stage entry before its handoff or exit starts, render no footer
        // surfaces.
        val renderedSurfaces = if (webOverlay ||
            (pendingStageEntry && destination == "stage" && !stageHandoffActive.value && !stageExit.active)
        ) {
            emptyList()
        } else {
            rootSurfaces
                .filter {
                    it.enabled &&
                        NativeFooterLayout.visible(
                            it.id,
                            if ((renderedStageVisible || stageHandoffActive.value || stageExit.active) &&
                                it.id != "stage") {
                                renderedFooterRoute
                            } else {
                                destination
                            },
                            renderedFooterDetail,
                            it.viewportWidth,
                            renderedFooterArtist,
                            renderedSettingsRoot,
                        ) &&
                        (it.id != "stage" || (it.rect.width > 0f && it.rect.height > 0f)) &&
                        !(renderedStageVisible && it.id == "stage")
                }
        }
        val nativeGraphicsEnabled = graphics.enabled
        val nativeWebReader = ChromeSamplingPolicy.webReader(
            destination,
            stageExit.active,
            webOverlay,
            active,
            focused,
            renderedSurfaces.size,
        )
        androidx.compose.runtime.SideEffect {
            if (!nativeGraphicsEnabled) {
                // Web sampling runs only without native graphics and needs API 31 (S) or later.
                webSamplingLayer.update(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && nativeWebReader)
            }
        }
        val pageHolder: SaveableStateHolder = rememberSaveableStateHolder()
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Provide reduce-motion and presentation state from the nearest scene boundary.
            CompositionLocalProvider(
                localChromeRendering provides (active && focused),
                localInterfacePalette provides palette,
                localLiquidReduced provides paused,
                localMotionOrigin provides motionOrigin,
                localPlayerReveal provides playerExtras,
                localPlayerArtworkAnchor provides playerArtworkAnchor,
                localMinimalMorph provides minimalMorph,
            ) {
                sceneContent(
                    this@BoxWithConstraints,
                    renderedSurfaces,
                    rootSurfaces,
                    renderedFooterRoute,
                    renderedFooterDetail,
                    renderedFooterArtist,
                    renderedSettingsRoot,
                    paused,
                    playerArtworkAnchor,
                    light,
                    playerProgress,
                    minimalMorph,
                    renderedStageVisible,
                    sceneStageExit,
                    nativeDetour,
                    brandAlpha,
                    palette,
                    nativeGraphicsEnabled,
                    nativeWebReader,
                    nativeBackdrop,
                    webBackdrop,
                    playerExtras,
                    playerPanelOrigin,
                    playerOrigin,
                    stageRect,
                    liquidPlayerProgress,
                    nativeExit,
                    detourProgress,
                    minimalVisible,
                    renderedPresented,
                    playerLive,
                    startupCover,
                    playerQueue,
                    nativePlayerVisible,
                    coverSelection,
                    pageHolder,
                    stageHandoffActive,
                    miniSleep,
                    playerState,
                )
            }
        }
    }
}
