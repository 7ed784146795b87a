package io.github.gartarix.tingyu.chrome

import android.graphics.Color
import android.webkit.WebView
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ComposeView
import io.github.gartarix.tingyu.minimal.BridgeMinimalCommands
import io.github.gartarix.tingyu.minimal.MinimalPlayerRuntime
import org.json.JSONObject

internal class ComposeChromeHost(
    private val web: WebView,
    internal val minimal: MinimalPlayerRuntime,
    private val minimalCommands: BridgeMinimalCommands,
    private val queueCommands: BridgeMinimalCommands,
    write: (String) -> Unit,
) {
    private var host: ComposeView? = null
    private var pageListener: NativePageActionListener? = null
    private val surfaces = mutableStateMapOf<String, ChromeSurface>()
    private val pages = mutableStateMapOf<String, NativePage>()
    private val retained = NativePageRetention()
    private val routeMotion = NativeRouteMotion(retained)
    private var stageEntryRequest = 0L
    private val startupNavigation = PendingStartupNavigation()
    private var startupToast: Toast? = null
    private var startupSelected by mutableStateOf<Int?>(null)
    private val stageExit = NativeStageExit(retained, write)
    private var queueOpen by mutableStateOf(false)
    internal var toolsPage by mutableStateOf("")
        private set
    private var toolsRoute by mutableStateOf("")
    internal var minimalLastPage by mutableIntStateOf(0)
    private var minimalCurrentPage by mutableIntStateOf(0)
    internal var minimalSessionToken by mutableIntStateOf(0)
        private set
    private var minimalLyricsKeepOnEnabled by mutableStateOf(false)
    internal var presented by mutableStateOf<NativePage?>(null)
        private set
    private var pageTarget = ""
    private var entryKey = ""
    private var backwards by mutableStateOf(false)
    private var reducedMotion by mutableStateOf(false)
    private var motionKey = ""
    private var nativeTop by mutableFloatStateOf(0f)
    private var nativeBottom by mutableFloatStateOf(0f)
    private var nativeIme by mutableFloatStateOf(0f)
    private var imeAnimating by mutableStateOf(false)
    internal var destination by mutableStateOf("")
        private set
    private var settingsRootRequested by mutableStateOf(false)
    internal var webOverlay by mutableStateOf(false)
        private set
    private var selectedTab by mutableIntStateOf(0)
    private var collectionDetail by mutableStateOf(false)
    private var browsingFooter by mutableStateOf<NativeFooterRoute?>(null)
    private var settingsFromStage by mutableStateOf(false)
    private val routeFence = NativeRouteFence()
    private var settingsHandoff by mutableStateOf<StageSettingsHandoff?>(null)
    private var settingsDrawHandoff by mutableStateOf<StageSettingsHandoff?>(null)
    private var handoffFooter by mutableStateOf<ChromeSurface?>(null)
    private var settingsHandoffFailed by mutableStateOf(false)
    private var playerPresentation by mutableStateOf("")
    private var stageVisible by mutableStateOf(false)
    private var returningFromSettings by mutableStateOf(false)
    internal var minimalResumePending by mutableStateOf(false)
    internal var minimalCoverHold by mutableStateOf(false)
    private var minimalCollapseCommitted by mutableStateOf(false)
    private var pendingStageEntry by mutableStateOf(false)
    var lastHomeReject by mutableStateOf("")
    private var firstHomeFrame by mutableStateOf(false)
    private fun clearStartupNavigation() {
        startupNavigation.clear()
        startupSelected = null
        startupToast?.cancel()
        startupToast = null
    }
    fun closeNativeQueue() { queueOpen = false }
    fun openNativeQueue() { setSleepMenuOpen(false); queueOpen = true; queueCommands.requestQueue() }
    fun openNativeTools(page: String) {
        setSleepMenuOpen(false)
        // Reopening the current page sends nothing. Unknown pages are still stored but send no
        // open notice.
        if (toolsPage != page) {
            toolsPage = page
            toolsRoute = destination
            when (page) {
                "quality" -> 1
                "effects" -> 2
                "lyrics" -> 3
                "lx" -> 4
                else -> 0
            }.takeIf { it > 0 }?.let { minimalCommands.notifyToolsOpened(it) }
        }
    }
    fun closeNativeTools() {
        // Closing when nothing is open is a no-op and sends no notice.
        if (toolsPage.isEmpty()) return
        toolsPage = ""
        minimalCommands.notifyToolsClosed()
    }
    fun collapseStage(reply: () -> Unit) {
        setSleepMenuOpen(false)
        // Off the stage, or with a web overlay showing, there is nothing to collapse, so reply
        // runs at once.
        if (destination != "stage" || webOverlay) return reply()
        val minimalExit = minimalPlayerEnabled() && playerPresentation == "minimal" &&
            minimal.bridgeLive() && !minimal.state.value.controls.detour
        stageExit.begin(retained.lastBrowsing(), minimalExit, reply)
    }
    private fun recordMotion(key: String) {
        // Direction is recomputed only when the key changes, so repeated resolves keep the same
        // backwards value.
        if (motionKey != key) {
            motionKey = key
            backwards = routeMotion.visit(key)
        }
    }
    private fun resolvePage() {
        // Stage and web show no native page, but still count as a motion step for direction.
        if (destination in setOf("stage", "web")) {
            recordMotion(destination)
            presented = null
            return
        }
        // Retained pages win over registered ones. An empty entryKey falls back to pageTarget, and
        // a disabled page leaves presented unchanged.
        retained.find(destination, selectedTab, entryKey.ifEmpty { pageTarget })?.let {
            recordMotion(it.key)
            presented = it
            return
        }
        pages[destination]?.takeIf { it.enabled }?.let { recordMotion(it.key); presented = it }
    }
    fun setImeInset(dp: Float) { nativeIme = dp.coerceAtLeast(0f) }
    fun setImeAnimationRunning(running: Boolean) { imeAnimating = running }
    fun setSafeInsets(top: Float, bottom: Float) {
        val nextTop = top.coerceAtLeast(0f)
        val nextBottom = bottom.coerceAtLeast(0f)
        // Only a change is traced, but both values are always stored, already clamped to zero or
        // above.
        if (nextTop != nativeTop || nextBottom != nativeBottom) {
            if (StartupTrace.enabled()) {
                val detail = JSONObject()
                runCatching {
                    detail.put("top", nextTop).put("bottom", nextBottom).put("previousBottom", nativeBottom)
                }
                StartupTrace.record("insets", detail)
            }
        }
        nativeTop = nextTop
        nativeBottom = nextBottom
    }
    private fun syncWebBackground() {
        val opaque = destination == "stage" && (!minimalPlayerEnabled() || playerPresentation != "minimal")
        // Starts as null so the first call always sets the colour. Later calls touch the WebView
        // only when opacity flips.
        if (webStageBackground == opaque) return
        webStageBackground = opaque
        web.setBackgroundColor(if (opaque) Color.rgb(3, 10, 9) else Color.TRANSPARENT)
        web.invalidate()
    }
    private var webStageBackground: Boolean? = null
    fun bootstrap() {
        NativeArtworkCache.install(web.context)
        // attach runs once. Later bootstraps only reinstall the cache and resync the background.
        if (host == null) attach()
        syncWebBackground()
    }
    fun shell(value: JSONObject, complete: (() -> Unit)? = null) {
        val generation = value.optLong("generation")
        val revision = value.optLong("revision")
        // A request that routeFence rejects as stale is dropped, but complete still runs so the
        // caller is never left waiting.
        val ticket = routeFence.request(generation, revision) ?: return complete?.invoke() ?: Unit
        // Read before clearing: any pending handoff, draw or not, counts as coming from settings
        // for the check below.
        val wasSettings = settingsHandoff != null || settingsDrawHandoff != null
        settingsHandoff?.complete()
        settingsDrawHandoff?.complete()
        settingsHandoff = null
        settingsDrawHandoff = null
        stageEntryRequest += 1
        val route = value.optString("route", "home")
        // A missing route defaults to "home". Any other unknown value throws
        // IllegalArgumentException after the fence has already taken the ticket.
        require(route in setOf("home", "collection", "search", "settings", "stage", "web"))
        settingsHandoffFailed = false
        if (needsStageSettingsHandoff(destination, stageVisible, route, wasSettings)) {
            val token = StageSettingsHandoff(value, complete)
            settingsHandoff = token
            if (handoffFooter == null) handoffFooter = surfaces["stage"]
            pageListener?.onAction("settings", "", "", "__refresh", "stage-handoff", 0.0)
            // Fallback after 1.5 s: commit anyway only if this token is still the active handoff
            // and no newer shell has passed the fence. Doing it in one snapshot lets observers see
            // the route change and the failed flag together.
            web.postDelayed({
                if (settingsHandoff === token && routeFence.current(ticket)) Snapshot.withMutableSnapshot {
                    settingsHandoff = null
                    handoffFooter = null
                    settingsDrawHandoff = token
                    commitShell(value)
                    presented = null
                    settingsHandoffFailed = true
                }
            }, 1_500L)
            // complete belongs to the handoff token here, so it is not invoked on this path.
            return
        }
        handoffFooter = null
        val exitingMinimal = minimalPlayerEnabled() && value.optString("playerPresentation") == "minimal" &&
            minimal.bridgeLive() && !minimal.state.value.controls.detour
        val minimalPresented = minimalPlayerEnabled() && value.optString("playerPresentation") == "minimal"
        if (route == "stage" && destination != "stage" && !exitingMinimal && !minimalPresented) {
            pendingStageEntry = true
            // The commit waits until the WebView reports a frame for this revision, so the stage
            // route switches only after the page has drawn. complete below still runs right away,
            // before that commit.
            web.postVisualStateCallback(revision, object : WebView.VisualStateCallback() {
                override fun onComplete(requestId: Long) {
                    if (routeFence.current(ticket)) commitShell(value)
                }
            })
        } else commitShell(value)
        complete?.invoke()
    }
}
