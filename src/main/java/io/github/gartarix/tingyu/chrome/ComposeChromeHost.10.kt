package io.github.gartarix.tingyu.chrome

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.ComposeView
import io.github.gartarix.tingyu.NativeKeepScreenOn
import io.github.gartarix.tingyu.minimal.BridgeMinimalCommands
import io.github.gartarix.tingyu.minimal.BridgeToolActions
import io.github.gartarix.tingyu.minimal.MinimalTools
import io.github.gartarix.tingyu.minimal.cover.CoverStackArtwork
import io.github.gartarix.tingyu.minimal.ui.MinimalEffectsSheet
import io.github.gartarix.tingyu.minimal.ui.MinimalLxSheet
import io.github.gartarix.tingyu.minimal.ui.MinimalLyricsToolsSheet
import io.github.gartarix.tingyu.minimal.ui.MinimalQualitySheet

class ComposeChromeHost(
    activity: Activity,
    private val web: WebView,
    bridge: BridgeBinding,
) {
    /**
     * host, parent, params and index hold what destroy needs to put the WebView back where it was.
     */
    private var host: ComposeView? = null
    private var parent: ViewGroup? = null
    private var params: ViewGroup.LayoutParams? = null
    private var index: Int = 0
    private var minimalSleepAnchor = Rect.Zero
    private var navigationActionSerial = 0L
    private val minimalCommands = BridgeMinimalCommands(bridge, activity)
    internal val graphics = GraphicsProbe(activity)
    private val webSamplingLayer = WebSamplingLayer(web)
    private val surfaces = mutableStateMapOf<String, ChromeSurface>()
    private val liveChrome = mutableStateMapOf<String, Boolean>()
    private val clocks = mutableStateMapOf<String, ChromeTimeline>()
    private val pages = mutableStateMapOf<String, NativePage>()
    private val retained = NativePageRetention(pages)
    private val panelHost = TyPanelHost(retained)
    private val stageExit = NativeStageExit { false }
    private val toolActions = BridgeToolActions(bridge) { page -> openNativeTools(page) }
    private val minimalCoverArtwork = CoverStackArtwork(activity, ComputeCaptureAllocator(), activity.resources.displayMetrics.density, installIfMissing = false)
    private val routeFence = NativeRouteFence(activity, bridge) { bridge.native.hasBinder() }
    private val chromeRemovalSerial = mutableMapOf<String, Long>()

    // Tool sheet shown for the given page name; unknown pages show nothing.
    @Composable
    private fun pageSheets(
        expanded: Boolean,
        toolsState: State<MinimalTools>,
        presentationState: State<PlayerHostPresentation>,
        page: String,
    ) {
        when (page) {
            "quality" -> MinimalQualitySheet(toolsState.value, expanded, toolActions, ::closeNativeTools, { openNativeTools("effects") }, { openNativeTools("lx") })
            "lx" -> MinimalLxSheet(toolsState.value, expanded, toolActions, ::closeNativeTools)
            "lyrics" -> MinimalLyricsToolsSheet(toolsState.value, expanded, toolActions, minimalCommands, presentationState.value.mode, presentationState.value.playing, ::closeNativeTools) {
                closeNativeTools(); openNativeQueue()
            }
            "effects" -> MinimalEffectsSheet(toolsState.value, expanded, toolActions, ::closeNativeTools)
        }
    }

    // Sleep timer menu, using the mini surface's preferred minutes (30 when there is none).
    @Composable
    private fun sleepMenuContent(
        ui: MiniSleepUi,
        x: Float,
        y: Float,
        open: Boolean,
    ) {
        val surface = surfaces["mini"]
        val sleepMinutes = surface?.sleepPreferredMinutes ?: 30
        val currentReducedMotion = reducedMotion
        MiniSleepMenu(ui, x, y, open, sleepMinutes, currentReducedMotion, { setSleepMenuOpen(false) })
    }

    private fun minimalPlayerEnabled(): Boolean = true

    fun destroy() {
        // Each handoff is completed before its reference is dropped.
        settingsHandoff?.complete()
        settingsHandoff = null
        setHandoffFooter(null)
        settingsDrawHandoff?.complete()
        settingsDrawHandoff = null
        setSleepMenuOpen(false)
        setSleepMenuAnchor(null)
        minimalSleepAnchor = Rect.Zero
        routeFence.close()
        webSamplingLayer.close()
        graphics.close()
        chromeRemovalSerial.clear()
        minimalCoverArtwork.release()
        // Everything above runs even if the host view was never created. The teardown below only
        // runs while a host exists, so calling destroy a second time skips it.
        val view = host ?: return
        setActive(false)
        // Advancing the serial makes it differ from any value read before destroy.
        navigationActionSerial += 1L
        clearStartupNavigation()
        stageExit.clear()
        surfaces.clear()
        liveChrome.clear()
        clocks.clear()
        pages.clear()
        retained.clear()
        setPresented(null)
        panelHost.clear()
        NativeKeepScreenOn.reset()
        // The composition is disposed while the host is still attached, before the views are
        // moved.
        view.disposeComposition()
        (web.parent as? ViewGroup)?.removeView(web)
        (view.parent as? ViewGroup)?.removeView(view)
        // The WebView goes back under its original parent at its saved position. A view that still
        // has a parent cannot be added again, so it was detached just above. The index is capped
        // at the parent's current child count, because addView throws for an index past the end.
        // For example, a saved index of 3 with only 2 children left puts the WebView last, at 2.
        parent?.addView(web, index.coerceAtMost(parent?.childCount ?: 0), params)
        host = null
        parent = null
    }

}
