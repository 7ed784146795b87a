package io.github.gartarix.tingyu.chrome

import android.webkit.WebView
import android.widget.Toast
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

class ComposeChromeHost(
    private val web: WebView,
    private var listener: ChromeActionListener,
    private val surfaces: SnapshotStateMap<String, ChromeSurface>,
    private val pages: SnapshotStateMap<String, NativePage>,
    private val pageNavigations: MutableMap<String, String>,
    private val startupNavigation: PendingStartupNavigation,
    private val stageExit: NativeStageExit,
) {
    private var navigationActionSerial = 0L
    private var pageListener: NativePageActionListener? = null
    private var pageTarget = ""
    private var navigation = ""
    private var entryKey = ""
    private var stageEntryRequest = 0L
    private var startupToast: Toast? = null

    @Composable
    private fun pageLayer(
        page: NativePage, scale: Float, reveal: Float, guides: List<Float>,
        density: Density, coverSelection: CoverSelection, selectionKey: String,
    ) {
        val top = page.rect.top * scale
        val height = nativePageHeightPx(
            page.id, page.document != null, page.rect.height * scale, top, reveal,
        )
        // Clearance keeps 12 dp, in px, from the guides.
        val bottomClearance = nativePageBottomClearance(
            top, height, guides, density.density * 12f,
        )
        val modifier = Modifier
            .offset {
                IntOffset(
                    (page.rect.left * scale).roundToInt(), top.roundToInt(),
                )
            }
            .size(with(density) { (page.rect.width * scale).toDp() }, with(density) { height.toDp() })
            .drawWithContent {
                drawContent()
                // Runs on every draw, so it returns early unless a settings handoff is waiting for
                // this page to be drawn.
                val handoff = settingsDrawHandoff ?: return@drawWithContent
                if (destination == "settings") {
                    handoff.pageDrawn(
                        page, presented, pageNavigations[page.id].orEmpty(),
                    ) { onFirstFrame ->
                        web.post {
                            // Identity check: a post queued for an older handoff must not clear or
                            // fire a newer one that replaced it before this runnable ran.
                            if (settingsDrawHandoff === handoff) {
                                settingsDrawHandoff = null
                                onFirstFrame()
                                navigationTrace("stage-settings-drawn")
                            }
                        }
                    }
                }
            }
        CompositionLocalProvider(
            LocalNativePageBottomPx provides bottomClearance,
            LocalSettingsTraceIdentity provides SettingsTraceIdentity(
                destination,
                page.session,
                page.key,
                navigation,
                !pendingStageEntry && destination == "settings",
            ),
        ) {
            pageContent(page, modifier, scale, coverSelection, selectionKey)
        }
    }

    @Composable
    private fun pageContent(
        page: NativePage, modifier: Modifier, scale: Float,
        coverSelection: CoverSelection, selectionKey: String,
    ) {
        // Remembered per page, cover selection and key, but the checks read host state when the
        // action fires, so a reused lambda still sees the current route and navigation.
        val emit: (String, String, Double) -> Unit = remember(page, coverSelection, selectionKey) {
            { control: String, argument: String, value: Double ->
                val current = pages[page.id]
                // The first failing check names the reason; an empty string means the action is
                // accepted.
                val rejection = when {
                    !active -> "host-inactive"
                    pendingStageEntry -> "stage-entry-pending"
                    destination != page.id -> "route-mismatch"
                    presented?.key != page.key -> "presentation-mismatch"
                    current == null -> "retired-session"
                    !pageInteractionIsCurrent(current, page) ->
                        pageInteractionRejection(current, page)
                    pageNavigations[page.id] != navigation -> "navigation-mismatch"
                    else -> ""
                }
                settingsTrace(
                    "page-action",
                    "route" to destination,
                    "control" to control,
                    "key" to page.key,
                    "session" to page.session,
                    "currentKey" to current?.key,
                    "currentSession" to current?.session,
                    "navigation" to navigation,
                    "reason" to rejection,
                )
                if (rejection.isNotEmpty()) {
                    // A rejected action asks the page to refresh, passing the reason as the
                    // argument, but only while the route still shows this page.
                    if (destination == page.id) {
                        pageListener?.onAction(page.id, page.session, page.key, "__refresh", rejection, 0.0)
                    }
                } else {
                    coverSelection.acceptAction(selectionKey, control)
                    // "support:" controls open the support sheet locally and never reach the page
                    // listener.
                    if (control.startsWith("support:")) {
                        supportCopyJson = pages[page.id]?.sections
                            ?.firstOrNull { it.id == "support" }?.text
                        supportSheet = control.removePrefix("support:")
                    } else {
                        pageListener?.onAction(page.id, page.session, page.key, control, argument, value)
                    }
                }
            }
        }
        NativePageView(page, modifier, scale, emit)
    }

    private fun recordNavSurface(
        surface: ChromeSurface, target: SnapshotStateMap<String, ChromeSurface>,
        navSurface: MutableState<ChromeSurface?>,
    ) {
        // The state and the map entry are updated together so both report the same nav surface.
        navSurface.value = surface
        target["nav"] = surface
    }

    private fun miniOffset(density: Density, rect: ChromeRect, y: State<Float>) =
        with(density) {
            IntOffset(rect.left.dp.roundToPx(), y.value.dp.roundToPx())
        }

    private fun graphicsLayerFor(
        id: String, currentTop: Float, stageTop: Float, rect: ChromeRect, density: Density,
        interaction: Boolean, miniAlpha: Float, stageProgress: State<Float>,
        miniPresence: State<Float>, navPresence: State<Float>, layer: GraphicsLayerScope,
    ) = with(layer) {
        if (id == "stage" && currentTop > stageTop) {
            // Stage starts shifted by (stageTop - rect.top) dp and slides to zero as progress
            // reaches 1.
            translationY = (stageTop - rect.top) * density.density * (1f - stageProgress.value)
        }
        alpha = when {
            // Surfaces other than the stage are hidden while an interaction is in progress.
            id != "stage" && interaction -> 0f
            id == "mini" -> rect.alpha * NativeFooterLayout.miniPresenceAlpha(
                destination, miniPresence.value, settingsFromStage,
            ) * miniAlpha
            id == "nav" -> rect.alpha * navPresence.value
            else -> rect.alpha
        }
        if (id == "nav") {
            translationY = with(density) { ((1f - navPresence.value) * 20f).dp.toPx() }
            // Scale runs from 0.96 to 1; at presence 0.5 it is 0.98 with a 10 dp downward shift.
            val navScale = navPresence.value * 0.04f + 0.96f
            scaleX = navScale
            scaleY = navScale
        } else if (id == "mini" && destination != "stage" && !pendingStageEntry && !stageExit.active) {
            translationY = with(density) { ((1f - miniPresence.value) * 14f).dp.toPx() }
        }
    }

    private fun handleSurfaceAction(
        id: String, surface: ChromeSurface, interaction: Boolean, settingsNavVisible: Boolean,
        navShown: Boolean, miniShown: Boolean, target: ChromeSurface?, rect: ChromeRect,
        localDensity: Density, navPresence: State<Float>, miniPresence: State<Float>, miniY: State<Float>,
        contentClipSourceBounds: MutableState<Rect?>, contentClipRect: MutableState<Rect?>,
        contentClipTargetBounds: MutableState<Rect?>, control: String, value: Double,
    ) {
        // Gates run in order: a pending settings handoff, hidden stage controls or another
        // surface's interaction block everything, and half-faded nav or mini surfaces (presence
        // under 0.85) take no taps.
        if (settingsHandoff != null) return
        if (id == "stage" && surface.controlsHidden) return
        if (id != "stage" && interaction) return
        if (id == "nav" && destination == "settings" && !settingsNavVisible) return
        if (id == "nav" && (!navShown || navPresence.value < 0.85f)) return
        if (id == "mini" && (!miniShown || miniPresence.value < 0.85f || destination == "stage" || pendingStageEntry || stageExit.active)) return
        // With no enabled surface, only the startup path runs: gestures are timed and a nav tap
        // queues a startup navigation, and nothing is forwarded to the listener.
        val importedTarget = target ?: surfaces[id]?.takeIf { it.enabled }
        if (importedTarget == null) {
            when (control) {
                "interactionStart" ->
                    NavigationTiming.markGesture("startup-nav-press", -1.0)
                "interactionEnd" ->
                    NavigationTiming.markGesture("startup-nav-release", -1.0)
                "navigate" -> if (id == "nav" && active) {
                    val index = value.toInt()
                    // The counter, selection and toast change only if the startup request accepts
                    // the index; the toast label is looked up by that same index.
                    if (startupNavigation.request(index)) {
                        navigationActionSerial++
                        startupSelected = index
                        NavigationTiming.mark("startup-navigation-requested")
                        startupToast?.cancel()
                        startupToast = Toast.makeText(
                            web.context,
                            "正在准备${listOf("推荐", "资料库", "搜索", "设置")[index]}，就绪后自动打开",
                            Toast.LENGTH_SHORT,
                        ).also { it.show() }
                    }
                }
            }
            return
        }
        // Drops actions from a surface that was disabled or replaced by a newer session after it
        // was drawn.
        if (!active || surfaces[surface.id]?.enabled != true || surfaces[surface.id]?.session != surface.session) return
        // Mutating actions cannot survive navigation onto another playable track.
        if (control in setOf("next", "previous", "toggle", "seek") &&
            surfaces[surface.id]?.trackKey != surface.trackKey
        ) {
            return
        }
        when (control) {
            "queue" -> sleepMenuOpen = false
            "quality" -> sleepMenuOpen = false
            "openStage" -> sleepMenuOpen = false
            "navigate" -> sleepMenuOpen = false
        }
        if (surface.id == "mini" && control == "openStage") {
            // Rect and miniY are in dp; bounds are in px. With left 8, width 300, miniY 600 and
            // density 2, the source is (16, 1200, 616, ...).
            val sourceBounds = Rect(
                rect.left * localDensity.density,
                miniY.value * localDensity.density,
                (rect.left + rect.width) * localDensity.density,
                (miniY.value + rect.height) * localDensity.density,
            )
            contentClipSourceBounds.value = sourceBounds
            // Without a measured clip, the target is a 34 dp square inset 16 dp left and 9 dp down
            // inside the mini bar.
            contentClipTargetBounds.value = contentClipRect.value ?: Rect(
                (rect.left + 16f) * localDensity.density,
                (miniY.value + 9f) * localDensity.density,
                (rect.left + 50f) * localDensity.density,
                (miniY.value + 43f) * localDensity.density,
            )
            pendingStageEntry = true
            // Each tap gets its own request number, which is passed to completeStageEntry after
            // 900 ms.
            stageEntryRequest++
            val request = stageEntryRequest
            web.postDelayed({ completeStageEntry(request) }, 900L)
        }
        if (surface.id == "nav" && control == "navigate") {
            navigationActionSerial++
            clearStartupNavigation()
            // Index 3 maps to settings, 2 to search, anything else to home.
            destination = when (value.toInt()) {
                3 -> "settings"
                2 -> "search"
                else -> "home"
            }
            settingsRootRequested = destination == "settings"
            syncWebBackground()
            // Only the home indexes 0 and 1 change the selected tab; search and settings keep the
            // previous one.
            if (value.toInt() in 0..1) selectedTab = value.toInt()
            // The page target and entry key are set before resolvePage reads them.
            pageTarget = if (destination == "settings") "settings:index" else ""
            entryKey = pageTarget
            resolvePage()
        }
        listener.onAction(surface.id, surface.session, control, value)
    }

}
