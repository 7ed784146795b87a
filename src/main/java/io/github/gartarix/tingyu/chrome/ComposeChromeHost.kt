/*
 * Hosts a WebView inside a ComposeView and draws native chrome around it: the nav, mini and stage
 * footer surfaces, native pages, the minimal player, sheets, panels and a sleep menu. Bridge calls
 * such as shell, pageUpdate, update, clock and panelUpdate write Compose snapshot state on the
 * host, and Scene with sceneBoxContent reads that state to stack layers by zIndex around the web
 * view. A route change first gets a fence ticket, and it may wait for a web visual-state callback
 * or for a Settings page packet before commitShell applies it. Page and surface packets are
 * accepted only in frame order. User input flows back out through listener, pageListener and
 * panelListener, mostly tagged with the session of the packet that drew the control. The host
 * attaches on bootstrap or on the first enabled packet, suspend and resume gate interaction, and
 * destroy puts the WebView back into its original slot.
 */
package io.github.gartarix.tingyu.chrome

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Color as AndroidColor
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Toast
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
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
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.backdrops.LayerBackdrop
import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import io.github.gartarix.tingyu.MainActivity
import io.github.gartarix.tingyu.NativeKeepScreenOn
import io.github.gartarix.tingyu.minimal.BridgeMinimalCommands
import io.github.gartarix.tingyu.minimal.BridgeToolActions
import io.github.gartarix.tingyu.minimal.MinimalCommandSender
import io.github.gartarix.tingyu.minimal.MinimalPlayerRuntime
import io.github.gartarix.tingyu.minimal.MinimalQueue
import io.github.gartarix.tingyu.minimal.MinimalTools
import io.github.gartarix.tingyu.minimal.cover.CoverStackArtwork
import io.github.gartarix.tingyu.minimal.cover.CoverStackState
import io.github.gartarix.tingyu.minimal.ui.MinimalEffectsSheet
import io.github.gartarix.tingyu.minimal.ui.MinimalLxSheet
import io.github.gartarix.tingyu.minimal.ui.MinimalLyricsToolsSheet
import io.github.gartarix.tingyu.minimal.ui.MinimalQualitySheet
import io.github.gartarix.tingyu.minimal.ui.MinimalQueueSheet
import java.util.LinkedHashSet
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Takes the WebView whose parent slot it will take over. The listener is a var so the caller can
 * swap it, and chrome, minimal and replayed startup navigation actions are forwarded through it as
 * (id, session, action, value).
 */
class ComposeChromeHost(
    private val web: WebView,
    var listener: ChromeActionListener,
) {
    // 品牌启动状态由 MainActivity 持有；宿主不是 MainActivity 时自建一份。
    private val brandLaunch = (web.context as? MainActivity)?.brandLaunch ?: BrandLaunchState()
    // 外观状态：setAppearance 写入后即时换肤。
    private var appearanceStyle by mutableStateOf(InterfaceAppearance.style(web.context))

    /**
     * Held as snapshot state so Scene recomposes when setAppearance changes it; Scene then
     * resolves light mode against the system night mode.
     */
    private var appearanceMode by mutableStateOf(InterfaceAppearance.mode(web.context))
    /**
     * Started in init. Its bound, artwork, state, queue and tools flows are collected inside the
     * composition.
     */
    internal val minimal = MinimalPlayerRuntime.get(web.context)
    /**
     * Command channel for the player surface and tool notifications. The sender refuses with false
     * when the minimal session is empty, otherwise it forwards a "minimal" action, and its live
     * check is the bridge binding.
     */
    private val minimalCommands = BridgeMinimalCommands(
        MinimalCommandSender { action, value ->
            val input = minimal.session()
            if (input.isEmpty()) return@MinimalCommandSender false
            listener.onAction("minimal", input, action, value)
            true
        },
        { minimal.bridgeLive() },
    )
    /**
     * Queue channel. Unlike minimalCommands, it sends even with an empty session and always
     * reports true. It logs each send with the first 8 session characters, and it treats the host
     * being active as live.
     */
    private val queueCommands = BridgeMinimalCommands(
        MinimalCommandSender { action, value ->
            listener.onAction("minimal", minimal.session(), action, value)
            Log.i("TingyuQueue", "send $action=${value.toInt()} bridgeLive=${minimal.bridgeLive()} session=${minimal.session().take(8)}")
            true
        },
        { active },
    )

    /**
     * Property initialisers run top to bottom, so minimal above is already set here, while
     * graphics and the maps declared below are not yet initialised.
     */
    init {
        minimal.start()
        if (!minimalPlayerEnabled()) {
            Log.w("TingyuMinimal", "COMPOSE_MINIMAL_PLAYER=false — 极简页停在 WebView（回滚开关 TINGYU_COMPOSE_MINIMAL）")
        }
    }

    /**
     * Probe whose snapshot also reports the current destination and overlay flag. When it is
     * enabled, the scene shows a marker label and counts layer mounts.
     */
    internal val graphics = GraphicsProbe(web)
    private val webSamplingLayer = WebSamplingLayer(web)
    /**
     * Called when the probe's on-screen marker label is clicked.
     */
    private var graphicsMarker: (() -> Unit)? = null

    fun setGraphicsMarkerListener(listener: () -> Unit) {
        graphicsMarker = listener
    }

    fun graphicsSnapshot(): JSONObject =
        graphics.snapshot(destination, webOverlay)

    fun graphicsConfigure(mode: String): Boolean =
        graphics.configure(mode)

    /**
     * Keyed by surface id ("nav", "mini", "stage"). It is a state map, so Scene recomposes on
     * every accepted packet or removal.
     */
    private val surfaces = mutableStateMapOf<String, ChromeSurface>()
    /**
     * An id is set to true once an enabled packet for it arrives, and only destroy clears it.
     * ChromeBootSeed reads it to decide whether a cached seed surface is still needed.
     */
    private val liveChrome = mutableStateMapOf<String, Boolean>()
    /**
     * Per-surface playback timeline stamped with elapsedRealtime on receipt. Each surface packet
     * and each accepted clock tick resets it.
     */
    private val clocks = mutableStateMapOf<String, ChromeTimeline>()

    private val pages = mutableStateMapOf<String, NativePage>()
    /**
     * A plain map, not state. It holds the navigation string under which each page was accepted.
     * It is compared against the current navigation to decide Settings refreshes and to reject
     * stale page actions.
     */
    private val pageNavigations: MutableMap<String, String> = LinkedHashMap()
    var pageListener: NativePageActionListener? = null

    private var sleepMenuOpen by mutableStateOf(false)
    /**
     * Plain field written by the player surface's onSleepAnchor callback and read when its sleep
     * button opens the menu.
     */
    private var minimalSleepAnchor = Rect.Zero
    private var sleepMenuAnchor by mutableStateOf<Rect?>(null) // 睡眠菜单对齐的位置；锚点没有有效尺寸时为 null
    fun openSleepTimer(): Boolean = openSleepTimer(null)
    /**
     * Opens only while the host is active and focused, with no web overlay, no stage exit and no
     * pending stage entry, and only when the ComposeView is attached. A false result lets the
     * player show its toast. An anchor with zero width or height, such as the initial Rect.Zero,
     * is stored as null.
     */
    private fun openSleepTimer(anchor: Rect?): Boolean {
        if (!active || !focused || webOverlay ||
            stageExit.active || pendingStageEntry
        ) return false
        val view = host
        if (view == null || !view.isAttachedToWindow) return false
        sleepMenuAnchor = anchor?.takeIf {
            it.right - it.left > 0f && it.bottom - it.top > 0f
        }
        sleepMenuOpen = true
        return true
    }

    /**
     * Holds the control name after the "support:" prefix of a page action. It is cleared when a
     * changed route commits or when the sheet is dismissed.
     */
    private var supportSheet by mutableStateOf<String?>(null)
    /**
     * Text of the stored page's "support" section, captured together with supportSheet.
     */
    private var supportCopyJson by mutableStateOf<String?>(null)
    private val panelHost = TyPanelHost()
    /**
     * Setting a listener wires both panel callbacks: actions convert the amount to Double, and a
     * dismissal is sent as action "dismiss" with empty text and 0.0. Setting null clears both
     * callbacks.
     */
    var panelListener: NativePanelActionListener? = null
        set(value) {
            field = value
            panelHost.onAction = (if (value != null) {
                { id, session, key, action, text, amount -> value.onAction(id, session, key, action, text, amount.toDouble()) }
            } else null)
            panelHost.onDismiss = (if (value != null) {
                { id, session, key -> value.onAction(id, session, key, "dismiss", "", 0.0) }
            } else null)
        }
    /**
     * Committed with accepted page, surface and handoff packets. It is read for the cached home
     * page and for the seeded chrome shown before live packets arrive.
     */
    private val cache = NativeShellCache(web.context)
    /**
     * resolvePage looks retained pages up by route, tab and entry key. They are updated when pages
     * are accepted.
     */
    private val retained = NativePageRetention()
    private val routeMotion = NativeRouteMotion()
    /**
     * A nav tap made before any live nav surface exists is queued here, and startupSelected lights
     * the tapped tab on the seeded nav. The tap is replayed from update once a live enabled nav
     * packet is accepted.
     */
    private val startupNavigation = PendingStartupNavigation()
    private var startupSelected by mutableStateOf<Int?>(null)
    /**
     * Stage exit state started by collapseStage. While it is active it blocks touches, keeps nav
     * and mini chrome alive, and changes footer and cover motion.
     */
    private val stageExit = NativeStageExit()
    private val minimalCoverStack = CoverStackState()
    private val minimalCoverArtwork = CoverStackArtwork(web.context)
    private var queueOpen by mutableStateOf(false)
    /**
     * Held on the host rather than remembered in the sheet, so the queue's scroll position
     * survives the sheet closing and reopening.
     */
    private val queueListState = LazyListState()
    /**
     * An empty string means no tool sheet. toolsRoute records the destination the sheet belongs
     * to, so commitShell can close a sheet opened on Stage once Stage is left.
     */
    internal var toolsPage by mutableStateOf("")
    private var toolsRoute by mutableStateOf("stage")
    /**
     * Page index of the minimal pager: 0 is the cover and 1 is lyrics, as commitShell maps
     * "minimalPage". Bumping minimalSessionToken is passed on as resetToken to restart the pager.
     */
    internal var minimalLastPage by mutableIntStateOf(0)
    private var minimalCurrentPage by mutableIntStateOf(0)
    internal var minimalSessionToken by mutableIntStateOf(0)
    private var minimalLyricsKeepOnEnabled by mutableStateOf(false)
    /**
     * Same gating as minimalCommands: it refuses when the minimal session is empty.
     */
    private val toolActions = BridgeToolActions(
        MinimalCommandSender { action, value ->
            val input = minimal.session()
            if (input.isEmpty()) return@MinimalCommandSender false
            listener.onAction("minimal", input, action, value)
            true
        },
        { minimal.bridgeLive() },
    )

    /**
     * Page drawn by the native route content. It is null on the stage and web routes, where the
     * route key becomes "stage".
     */
    internal var presented by mutableStateOf<NativePage?>(null)
    /**
     * Route details copied from the last committed shell or from a local nav tap. Retained lookups
     * use entryKey and fall back to pageTarget when it is empty.
     */
    private var pageTarget = ""
    private var entryKey = ""
    private var navigation = ""
    /**
     * Direction for the next route transition. It is set by routeMotion only when the motion key
     * changes, so repeated updates for one page keep the same direction.
     */
    private var backwards by mutableStateOf(false)
    private var reducedMotion by mutableStateOf(false)
    private var motionKey = ""

    private var startupToast: Toast? = null

    /**
     * Parent, layout params and child index of the WebView before attach, used by destroy to put
     * it back.
     */
    private var parent: ViewGroup? = null
    private var host: ComposeView? = null
    private var params: ViewGroup.LayoutParams? = null
    private var index = 0
    /**
     * Serial bumped by every shell, every commit and every mini openStage. A delayed
     * clearStageEntry acts only if the serial it captured is still current.
     */
    private var stageEntryRequest = 0L

    /**
     * Number of accepted surface packets, reported in status and logs.
     */
    private var updates = 0L
    /**
     * Bumped by suspend, destroy and each local nav navigate, so a posted startup navigation
     * replay sees a changed serial and does nothing.
     */
    private var navigationActionSerial = 0L
    /**
     * Last accept decision from minimalFrame, null before the first frame. The accept or reject
     * log is written only when the decision flips.
     */
    private var lastFrameAccept: Boolean? = null
    private var bootTintSettled = false
    /**
     * Last background applied to the WebView. It starts as null so the first syncWebBackground
     * always applies one.
     */
    private var webStageBackground: Boolean? = null

    /**
     * Last published subtitle layout. Publishing compares string forms, so an equal layout rebuilt
     * in each composition does not reach the listener again.
     */
    private var stageLayout = JSONObject()
    var stageLayoutListener: ((JSONObject) -> Unit)? = null

    /**
     * Safe insets and IME height in dp from the web side. A value of -1 means not yet reported,
     * and for the insets sceneBoxContent then falls back to the system WindowInsets.
     */
    private var nativeTop by mutableFloatStateOf(-1f)
    private var nativeBottom by mutableFloatStateOf(-1f)
    private var nativeIme by mutableFloatStateOf(-1f)

    private var imeAnimating by mutableStateOf(false)
    /**
     * Current route: one of "home", "collection", "search", "settings", "stage" or "web", as both
     * shell and commitShell require.
     */
    internal var destination by mutableStateOf("home")
    private var settingsRootRequested by mutableStateOf(false)

    // WebView 弹层打开时为 true，此时极简页让位给 WebView。
    internal var webOverlay by mutableStateOf(false)
    /**
     * Home tab, kept in 0..1 by coercion. Tab 1 maps to the "library" page key.
     */
    private var selectedTab by mutableIntStateOf(0)

    private var collectionDetail by mutableStateOf(false)
    /**
     * Footer route that the nav and mini chrome follow while Stage is shown or being entered, so
     * the footers keep matching the page under the player.
     */
    private var browsingFooter by mutableStateOf(NativeFooterRoute())

    /**
     * True when the current Settings visit was entered directly from Stage. It feeds the mini
     * footer alpha.
     */
    private var settingsFromStage by mutableStateOf(false)

    /**
     * Issues tickets for shell packets by generation and revision. Callbacks posted for a ticket
     * commit only if that ticket is still current.
     */
    private val routeFence = NativeRouteFence()

    /**
     * Shell parked until the Settings page packet arrives, so a move from Stage to Settings
     * commits together with its page. At most one is pending, and a newer shell completes it.
     */
    private var settingsHandoff by mutableStateOf<StageSettingsHandoff?>(null)

    /**
     * Handoff whose shell has committed and which still waits for the Settings page, or the
     * fallback panel, to be drawn.
     */
    private var settingsDrawHandoff by mutableStateOf<StageSettingsHandoff?>(null)

    /**
     * Stage surface kept in the footer list while a handoff waits, standing in for the live stage
     * entry.
     */
    private var handoffFooter by mutableStateOf<ChromeSurface?>(null)
    /**
     * Set when a handoff timed out and committed without its page. It shows the fallback panel,
     * and any accepted page clears it.
     */
    private var settingsHandoffFailed by mutableStateOf(false)

    /**
     * Either "minimal" or "stage", taken from each committed shell.
     */
    private var playerPresentation by mutableStateOf("stage")
    private var stageVisible by mutableStateOf(true)
    private var returningFromSettings by mutableStateOf(false)
    /**
     * Set on a return from Settings to Stage and cleared by minimalResumeReset. While it is set,
     * the liquid player treats the entry as a resume.
     */
    internal var minimalResumePending by mutableStateOf(false)
    internal var minimalCoverHold by mutableStateOf(false)

    /**
     * True once a minimal stage exit has completed and the route has left Stage. It releases the
     * cover hold and picks the cover exit transition.
     */
    private var minimalCollapseCommitted by mutableStateOf(false)
    /**
     * True between a stage entry request and its commit. While it is true, page actions, the sleep
     * menu and native back handling are refused.
     */
    private var pendingStageEntry by mutableStateOf(false)
    private var lastHomeReject by mutableStateOf("")

    /**
     * True from startup until the route first leaves home. While it holds, the cached home page
     * and seeded chrome are drawn.
     */
    private var firstHomeFrame by mutableStateOf(true)

    /**
     * Tracks the order of packets per key, so older page and surface packets are rejected.
     */
    private val frameOrder = ChromeFrameOrder()

    /**
     * Cleared by suspend and destroy and set by resume. Most input paths are refused while it is
     * false.
     */
    private var active by mutableStateOf(true)
    private var focused by mutableStateOf(true)
    /**
     * Route keys with saved page state in insertion order, oldest first, capped at
     * DETAIL_PAGE_CAP.
     */
    private val savedPageKeys = LinkedHashSet<String>()
    /**
     * Per-surface serial for delayed removals. A newer removal for the same id, or suspend, makes
     * an older posted removal do nothing.
     */
    private val chromeRemovalSerial: MutableMap<String, Long> = LinkedHashMap()

    /**
     * Returns the stored object itself. Publishing replaces the field with a new object rather
     * than changing the old one.
     */
    fun stageLayoutSnapshot(): JSONObject = stageLayout

    fun minimalQueue(value: JSONObject): Boolean = minimal.onQueueSnapshot(value)
    fun minimalQueueCurrent(value: JSONObject) = minimal.onQueueCurrent(value)
    fun minimalTools(value: JSONObject): Boolean = minimal.onToolsSnapshot(value)

    /**
     * Numeric form used by the bridge: 1 is quality, 2 effects, 3 lyrics and 4 lx. Other numbers
     * are ignored.
     */
    fun openNativeTools(page: Int) {
        when (page) {
            1 -> openNativeTools("quality")
            2 -> openNativeTools("effects")
            3 -> openNativeTools("lyrics")
            4 -> openNativeTools("lx")
        }
    }

    /**
     * Every frame reaches the runtime. The return value only says whether Compose draws the
     * minimal page, and it is false while a web overlay is open.
     */
    fun minimalFrame(value: JSONObject): Boolean {
        minimal.onBridgeFrame(value)
        val enabled = minimalPlayerEnabled()
        val accept = enabled && !webOverlay
        if (accept != lastFrameAccept) {
            lastFrameAccept = accept
            Log.i("TingyuMinimal", (if (accept) "accept: Compose 绘制极简页"
            else if (!enabled) "reject: COMPOSE_MINIMAL_PLAYER=false → WebView 极简页"
            else "reject: WebView 弹层打开 → 暂时让位") + " at=${System.currentTimeMillis()}")
        }
        return accept // true：极简页由 Compose 绘制
    }

    fun minimalDiagnostics(): JSONObject = minimal.diagnostics()
        .put("enabled", minimalPlayerEnabled())
        .put("bound", minimal.bridgeLive())

    fun minimalRelease(session: String) = minimal.releaseSession(session)

    /**
     * The mode is applied as given, while the style is read back after saving, so the shown style
     * is whatever the stored appearance now holds.
     */
    fun setAppearance(mode: String, style: String) {
        InterfaceAppearance.save(web.context, mode, style)
        appearanceMode = mode
        appearanceStyle = InterfaceAppearance.style(web.context)
    }

    /**
     * Drops a queued startup tap, its highlighted tab and its toast together.
     */
    private fun clearStartupNavigation() {
        startupNavigation.clear()
        startupSelected = null
        startupToast?.cancel()
        startupToast = null
    }
    fun closeNativeQueue() { queueOpen = false }
    /**
     * Closes the sleep menu first so only one overlay is open, then asks for a fresh queue
     * snapshot.
     */
    fun openNativeQueue() { sleepMenuOpen = false; queueOpen = true; queueCommands.requestQueue() }
    /**
     * Opening the page already shown does nothing. Otherwise the sheet is tied to the current
     * destination and the runtime is told the page number, for example 3 for "lyrics". A name
     * outside the four sets the page state without any notification.
     */
    fun openNativeTools(page: String) {
        sleepMenuOpen = false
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
    /**
     * With no sheet open this does nothing, so the closed notification is sent once per open
     * sheet.
     */
    fun closeNativeTools() {
        if (toolsPage.isEmpty()) return
        toolsPage = ""
        minimalCommands.notifyToolsClosed()
    }
    /**
     * Off Stage or under a web overlay, the reply is sent at once. Otherwise the exit starts with
     * the last browsing page as its return target, and the reply is handed to stageExit. A minimal
     * exit needs the minimal presentation, a live bridge and no control detour.
     */
    fun collapseStage(reply: () -> Unit) {
        sleepMenuOpen = false
        if (destination != "stage" || webOverlay) return reply()
        val minimalExit = minimalPlayerEnabled() && playerPresentation == "minimal" &&
            minimal.bridgeLive() && !minimal.state.value.controls.detour
        stageExit.begin(retained.lastBrowsing(), minimalExit, reply)
    }
    /**
     * Asks routeMotion for the direction only when the key changes.
     */
    private fun recordMotion(key: String) {
        if (motionKey != key) {
            motionKey = key
            backwards = routeMotion.visit(key)
        }
    }
    /**
     * Stage and web show no page. Otherwise a retained page for the route, tab and entry key wins,
     * then an enabled page stored under the destination id. When neither exists, presented keeps
     * its previous value.
     */
    private fun resolvePage() {
        if (destination in setOf("stage", "web")) {
            recordMotion(destination)
            presented = null
            return
        }
        retained.find(destination, selectedTab, entryKey.ifEmpty { pageTarget })?.let {
            recordMotion(it.key)
            presented = it
            return
        }
        pages[destination]?.takeIf { it.enabled }?.let { recordMotion(it.key); presented = it }
    }
    fun setImeInset(dp: Float) { nativeIme = dp.coerceAtLeast(0f) }
    fun setImeAnimationRunning(running: Boolean) { imeAnimating = running }
    /**
     * Both values are clamped to zero or more before storing, so once reported they never return
     * to -1 and the WindowInsets fallback stops. The trace records only actual changes.
     */
    fun setSafeInsets(top: Float, bottom: Float) {
        val nextTop = top.coerceAtLeast(0f)
        val nextBottom = bottom.coerceAtLeast(0f)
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
    /**
     * The WebView gets an opaque background only on Stage with the full stage presentation;
     * elsewhere it is transparent so native layers show through. The cached flag skips repeated
     * color sets and invalidations.
     */
    private fun syncWebBackground() {
        val opaque = destination == "stage" && (!minimalPlayerEnabled() || playerPresentation != "minimal")
        if (webStageBackground == opaque) return
        webStageBackground = opaque
        web.setBackgroundColor(if (opaque) AndroidColor.rgb(3, 10, 9) else AndroidColor.TRANSPARENT)
        web.invalidate()
    }
    /**
     * Installs the artwork cache, attaches once, and applies the background for the current route.
     */
    fun bootstrap() {
        NativeArtworkCache.install(web.context)
        if (host == null) attach()
        syncWebBackground()
    }
    /**
     * The order matters. A stale ticket finishes the caller at once. Pending handoffs are
     * completed before the new route is handled. The stage serial is bumped so older delayed
     * clears do nothing. An unknown route makes require throw before any route state changes.
     */
    fun shell(value: JSONObject, complete: (() -> Unit)? = null) {
        val generation = value.optLong("generation")
        val revision = value.optLong("revision")
        val ticket = routeFence.request(generation, revision) ?: return complete?.invoke() ?: Unit
        val wasSettings = settingsHandoff != null || settingsDrawHandoff != null
        settingsHandoff?.complete()
        settingsDrawHandoff?.complete()
        settingsHandoff = null
        settingsDrawHandoff = null
        stageEntryRequest += 1
        val route = value.optString("route", "home")
        require(route in setOf("home", "collection", "search", "settings", "stage", "web"))
        settingsHandoffFailed = false
        // A move from Stage to Settings waits for the Settings page. The shell is parked in a
        // handoff token, the stage footer is kept, and Settings is asked to refresh. The caller's
        // completion is stored in the token instead of being invoked here.
        if (needsStageSettingsHandoff(destination, stageVisible, route, wasSettings)) {
            val token = StageSettingsHandoff(value, complete)
            settingsHandoff = token
            if (handoffFooter == null) handoffFooter = surfaces["stage"]
            pageListener?.onAction("settings", "", "", "__refresh", "stage-handoff", 0.0)
            // After 1500 ms, if the token is still parked and the ticket is current, the shell
            // commits without a page. presented is cleared and the failed flag shows the fallback
            // panel. The token moves to settingsDrawHandoff, so the panel's first draw completes
            // it.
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
            return
        }
        handoffFooter = null
        // exitingMinimal can only hold when minimalPresented does, so the entry below is deferred
        // exactly when a non-minimal presentation enters Stage from another route.
        val exitingMinimal = minimalPlayerEnabled() && value.optString("playerPresentation") == "minimal" &&
            minimal.bridgeLive() && !minimal.state.value.controls.detour
        val minimalPresented = minimalPlayerEnabled() && value.optString("playerPresentation") == "minimal"
        // The commit waits until the WebView has drawn this revision, and pendingStageEntry hides
        // the chrome meanwhile. The completion below runs at once on every path past the handoff,
        // before any deferred commit.
        if (route == "stage" && destination != "stage" && !exitingMinimal && !minimalPresented) {
            pendingStageEntry = true
            web.postVisualStateCallback(revision, object : WebView.VisualStateCallback() {
                override fun onComplete(requestId: Long) {
                    if (routeFence.current(ticket)) commitShell(value)
                }
            })
        } else commitShell(value)
        complete?.invoke()
    }

    /**
     * Many steps compare nextDestination with destination, which still holds the old route until
     * it is assigned further down. New code that needs the old route must run before that
     * assignment.
     */
    private fun commitShell(value: JSONObject) {
        navigationTrace("route-native-commit")
        pendingStageEntry = false
        stageEntryRequest++
        val previousDestination = destination
        val nextDestination = value.optString("route", "home")
        if (nextDestination != previousDestination) {
            // Remember whether Settings was entered straight from Stage.
            settingsFromStage = previousDestination == "stage" &&
                nextDestination == "settings"
        }
        // Updated before destination changes, so the footer route follows the route being left.
        browsingFooter = browsingFooter.follow(
            nextDestination,
            value.optBoolean("collectionDetail"),
            value.optString("pageTarget"),
        )
        // Recomputed only when the route changes. It becomes true once a minimal stage exit has
        // completed and the new route is not Stage.
        if (nextDestination != destination) {
            minimalCollapseCommitted = stageExit.active && stageExit.minimal && stageExit.completed &&
                nextDestination != "stage"
        }
        // A return from Settings to Stage marks the resume, and also arms minimalResumePending
        // until minimalResumeReset clears it.
        if (nextDestination != destination) {
            returningFromSettings =
                destination == "settings" && nextDestination == "stage"
            minimalResumePending = returningFromSettings
        }
        // Leaving Stage clears the exit state; re-entering Stage re-enables return motion.
        if (nextDestination != "stage") {
            stageExit.clear()
        } else if (destination != "stage") {
            stageExit.suppressReturnMotion = false
        }
        require(
            nextDestination in setOf(
                "home", "collection", "search", "settings", "stage", "web",
            )
        )
        // Computed before the fields below are overwritten, so it compares the packet against the
        // previous route, target, entry key and tab.
        val changed = nextDestination != destination ||
            value.optString("pageTarget") != pageTarget ||
            value.optString("entryKey") != entryKey ||
            value.optInt("selectedTab").coerceIn(0, 1) != selectedTab
        val nextPlayerPresentation = if (value.optString("playerPresentation") == "minimal") {
            "minimal"
        } else {
            "stage"
        }
        // A switch between the minimal and stage presentations closes the sleep menu.
        if (nextPlayerPresentation != playerPresentation) {
            sleepMenuOpen = false
        }
        playerPresentation = nextPlayerPresentation
        stageVisible = shellStageVisible(value)
        // For example, going from home to Stage resets the pager to cover page 0, and bumps the
        // token only if the pager was on another page. Going from Settings to Stage with
        // "minimalPage" set to "lyrics" restores page 1.
        if (nextDestination == "stage" && previousDestination != "stage" && previousDestination != "settings") {
            // Entering Stage from outside Stage/Settings resets Minimal to the cover page.
            if (minimalCurrentPage != 0) minimalSessionToken += 1
            minimalLastPage = 0
            minimalCurrentPage = 0
        } else if (nextDestination == "stage" && previousDestination == "settings" && value.has("minimalPage")) {
            val requestedMinimalPage = if (value.optString("minimalPage") == "lyrics") 1 else 0
            minimalLastPage = requestedMinimalPage
            minimalCurrentPage = requestedMinimalPage
        }
        minimalLyricsKeepOnEnabled = value.optBoolean("minimalLyricsKeepOn")
        destination = nextDestination
        webOverlay = value.optBoolean("webOverlay")
        selectedTab = value.optInt("selectedTab").coerceIn(0, 1)
        settingsRootRequested = value.optBoolean("settingsRoot", false)
        if (StartupTrace.enabled()) {
            val trace = JSONObject()
            runCatching {
                trace.put("from", previousDestination)
                trace.put("to", nextDestination)
                trace.put("overlay", webOverlay)
                trace.put("tab", selectedTab)
                trace.put("presentation", playerPresentation)
                trace.put("pendingStageEntry", pendingStageEntry)
                trace.put("stageVisible", stageVisible)
            }
            StartupTrace.record("route-commit", trace)
        }
        if (nextDestination == "stage" && playerPresentation == "minimal") {
            val stage = surfaces["stage"]
            val transition = stage?.playerTransition ?: "idle"
            val presentedKey = presented?.key ?: "-"
            Log.i(
                "TingyuEntry",
                "commit stage/minimal from=$previousDestination webOverlay=$webOverlay " +
                    "stagePhase=$transition presentedKey=$presentedKey",
            )
        }
        // Leaving a hidden minimal player on Stage for Settings also holds the cover.
        val coverLandingPage = (!minimalCollapseCommitted && minimalPlayerEnabled() &&
            playerPresentation == "minimal" && !stageVisible &&
            previousDestination == "stage" && nextDestination == "settings")
        // The cover is held in place when the exit policy asks for it, or when a hidden minimal
        // player on Stage is left for Settings before any collapse committed. The hold ends on
        // reaching Stage or after a committed collapse; in other cases it stays as it was.
        val coverPage = MinimalPlayerExitPolicy.holdForCover(
            previousDestination, nextDestination, playerPresentation,
            minimalPlayerEnabled(), minimalCollapseCommitted,
        ) || coverLandingPage
        // Keep the player page in place while a page covers it; release on
        // landing on Stage or once the collapse is committed.
        if (coverPage) {
            minimalCoverHold = true
            Log.i(
                "TingyuNavigation",
                "cover-hold on: $previousDestination → $nextDestination（播放页原地保持，等页面盖住）",
            )
        } else if (nextDestination == "stage" || minimalCollapseCommitted) {
            minimalCoverHold = false
        }
        // A sheet opened on Stage closes when the route leaves Stage, and any sheet closes under a
        // web overlay. A sheet opened elsewhere follows the route.
        if (
            toolsPage.isNotEmpty() &&
                ((nextDestination != "stage" && toolsRoute == "stage") || webOverlay)
        ) {
            closeNativeTools()
        }
        if (queueOpen && webOverlay) closeNativeQueue()
        if (toolsPage.isNotEmpty()) {
            toolsRoute = nextDestination
        }
        // A real route change dismisses the host panel and the support sheet.
        if (changed && panelHost.panel != null) panelHost.dismissFromHost()
        if (changed && supportSheet != null) {
            supportSheet = null
        }
        // Runs after destination and playerPresentation are set, because the background depends on
        // both.
        syncWebBackground()
        pageTarget = value.optString("pageTarget")
        entryKey = value.optString("entryKey")
        reducedMotion = value.optBoolean("reducedMotion")
        navigation = value.optString("navigation")
        collectionDetail = value.optBoolean("collectionDetail")
        if (changed || webOverlay) sleepMenuOpen = false
        // Resolves on a change or when nothing is presented yet, so a page accepted earlier can
        // appear once its route commits.
        if (changed || presented == null) resolvePage()
        settingsTrace("route-commit", "route" to destination,
            "navigation" to navigation, "key" to presented?.key,
            "session" to presented?.session)
        // Ask Settings to refresh unless the presented page already matches this navigation.
        if (destination == "settings" && (presented?.let {
                // Settings is refreshed when no page is presented (the let yields null, which is
                // not false), when the page was accepted under another navigation, or when the
                // stored page's session differs from the presented one.
                pageNavigations[it.id] != navigation ||
                    pages[it.id]?.session != it.session
            } != false)) {
            pageListener?.onAction("settings", presented?.session.orEmpty(),
                presented?.key.orEmpty(), "__refresh", "route-commit", 0.0)
        }
        // One way: once the route has left home, the startup home frame never returns.
        if (destination != "home") firstHomeFrame = false
    }

    /**
     * Invalidates the host view so it redraws with the new focus state.
     */
    fun windowFocusChanged(value: Boolean) {
        focused = value
        host?.invalidate()
    }

    /**
     * Native handling is possible only on the home route at tab 0, with no overlay, no pending
     * stage entry and no stage exit. Every other state returns true so the WebView handles back.
     */
    fun requiresWebBack(): Boolean {
        if (pendingStageEntry ||
            destination != "home" || selectedTab != 0 || webOverlay ||
            stageExit.active
        ) return true
        return false
    }


    /**
     * Built fresh on each call. The surface count is 0 whenever the host is inactive, and the
     * nested minimal diagnostics are included.
     */
    @Throws(JSONException::class)
    fun status(): JSONObject = JSONObject()
        .put("supported", true)
        .put("engine", "compose-backdrop-1.0.6")
        .put("glass", ChromeGlassPresets.active().key)
        .put("glassParams", JSONObject()
            .put("blur", ChromeGlassPresets.active().blur.value.toDouble())
            .put("lensHeight", ChromeGlassPresets.active().lensHeight.value.toDouble())
            .put("lensAmount", ChromeGlassPresets.active().lensAmount.value.toDouble())
            .put("lightAlpha", ChromeGlassPresets.active().surface(true, 1f).alpha.toDouble())
            .put("darkAlpha", ChromeGlassPresets.active().surface(false, 1f).alpha.toDouble())
            // 迷你播放条静止层：亮色面比基层浓（对比支持 1.12x）
            .put("miniLightAlpha", ChromeGlassPresets.active()
                .surface(true, 1.12f).alpha.toDouble()))
        .put("mounted", host != null)
        .put("active", active)
        .put("surfaces", surfaces.values.count { it.enabled && active })
        .put("updates", updates)
        .put("pages", true)
        .put("panels", true)
        .put("minimalPlayer", minimalPlayerEnabled())
        .put("minimal", minimalDiagnostics())
        .put("startup", StartupTrace.snapshot())

    /**
     * Rejects out-of-order packets first and attaches for an enabled page. It then takes one of
     * two paths: completing a parked Settings handoff, or a normal accept when the page matches
     * the committed route. The reply always reports accepted, the session and a reason.
     */
    @Throws(JSONException::class)
    fun pageUpdate(
        value: PreparedNativePage,
        reply: (JSONObject) -> Unit,
    ) {
        val started = SystemClock.elapsedRealtime()
        val page = value.page
        // Page keys carry a "page:" prefix so they cannot collide with surface ids in the shared
        // frame order.
        val key = "page:${page.id}"
        if (!frameOrder.accept(key, page.session, page.generation, page.revision)) {
            reply(status().put("accepted", false).put("reason", "frame-order"))
            return
        }
        if (page.enabled && host == null) attach()
        val exitHandoff = settingsHandoff
        // The handoff path commits page, cache, shell and presented inside one mutable snapshot,
        // so the composition never sees the Settings route without its page. check() throws if
        // applying conflicts, and the snapshot is disposed either way.
        if (exitHandoff?.accepts(page, value.navigation) == true) {
            val snapshot = Snapshot.takeMutableSnapshot()
            try {
                snapshot.enter {
                    retained.update(page)
                    pages[page.id] = page
                    pageNavigations[page.id] = value.navigation
                    // Commit the cache in the same snapshot as the page and shell.
                    cache.commit(value.cache)
                    settingsHandoff = null
                    handoffFooter = null
                    settingsDrawHandoff = exitHandoff
                    commitShell(exitHandoff.shell)
                    presented = page
                }
                snapshot.apply().check()
            } finally {
                snapshot.dispose()
            }
            navigationTrace("page-native-commit:${page.id}")
            recordMotion(page.key)
            // The first committed page, on either path, settles the window boot tint once.
            if (!bootTintSettled) {
                bootTintSettled = true
                BootSurfaceTint.settle(web.context as? Activity)
            }
            settingsTrace("stage-settings-handoff", "key" to page.key,
                "navigation" to value.navigation)
            NavigationTiming.mark("page-ui-commit", (SystemClock.elapsedRealtime() - started).toDouble())
            reply(
                status().put("accepted", true).put("session", page.session)
                    .put("reason", ""),
            )
            return
        }
        // The normal path accepts only when the retained store finds that the page fits the
        // current route, tab, target and navigation.
        val routeAccepted = retained.updateForRoute(
            page, destination, selectedTab, pageTarget,
            value.navigation, navigation,
        )
        if (routeAccepted) {
            // Any accepted page clears the failed handoff flag and so hides the fallback panel.
            settingsHandoffFailed = false
            pages[page.id] = page
            pageNavigations[page.id] = value.navigation
            navigationTrace("page-native-commit:${page.id}")
            recordMotion(page.key)
            presented = page
            if (StartupTrace.enabled()) {
                val trace = JSONObject()
                runCatching {
                    trace.put("id", page.id)
                    trace.put("key", page.key)
                    trace.put("session", page.session)
                    trace.put("rect", page.rect.toString())
                    trace.put("viewport", page.viewport)
                    trace.put("boot", bootTintSettled)
                    trace.put("sections", JSONArray().also { rows ->
                        page.sections.forEach {
                            rows.put(
                                JSONObject()
                                    .put("id", it.id)
                                    .put("layout", it.layout)
                                    .put("items", it.items.size)
                                    .put("textChars", it.text.length),
                            )
                        }
                    })
                }
                StartupTrace.record("page-commit", trace)
            }
            // Reveal the window surface once the first native page has committed.
            if (!bootTintSettled) {
                bootTintSettled = true
                BootSurfaceTint.settle(web.context as? Activity)
                if (StartupTrace.enabled()) {
                    val trace = JSONObject()
                    runCatching {
                        trace.put("page", page.id); trace.put("key", page.key)
                    }
                    StartupTrace.record("window-tint-settled", trace)
                }
                Log.i("TingyuEntry", "boot-tint-settled page=${page.id}")
            }
            if (page.id == "home") {
                // Ratio of the web view width to the page's CSS viewport.
                val scale = if (page.viewport > 0f) web.width / page.viewport else 0f
                Log.i("TingyuEntry", "home-packet key=${page.key} viewport=${page.viewport} " +
                    "rect=${page.rect} webW=${web.width} cssScale=$scale nav=${value.navigation}")
            }
        } else if (page.id == "home") {
            // Records why a home packet was refused: navigation is checked first, then the enabled
            // flag, then the route.
            lastHomeReject = when {
                value.navigation != navigation ->
                    "nav-mm(${value.navigation}≠$navigation)"
                !page.enabled -> "disabled"
                else -> "route-mm(dest=$destination)"
            }
            Log.i("TingyuEntry",
                "home-reject $lastHomeReject key=${page.key} vp=${page.viewport}")
        }
        // The cache is committed only for accepted pages, after the page maps are updated.
        if (routeAccepted) cache.commit(value.cache)
        // Same order as the home log: a navigation mismatch is reported before a disabled packet.
        val reason = when {
            routeAccepted -> ""
            value.navigation != navigation -> "navigation-mismatch"
            !page.enabled -> "disabled-packet"
            else -> "route-target-mismatch"
        }
        settingsTrace("page-update", "route" to destination,
            "session" to page.session, "key" to page.key,
            "navigation" to value.navigation, "reason" to reason)
        NavigationTiming.mark("page-ui-commit", (SystemClock.elapsedRealtime() - started).toDouble())
        reply(
            status().put("accepted", routeAccepted).put("session", page.session)
                .put("reason", reason),
        )
    }

    /**
     * The frame order is retired for the session even when the stored page belongs to another
     * session. Only a matching session removes the page, and presented is left as it is.
     */
    fun pageRemove(id: String, session: String) {
        frameOrder.retire("page:$id", session)
        val previous = pages[id]
        if (previous?.session == session) {
            pages.remove(id)
            pageNavigations.remove(id)
        }
    }

    /**
     * An accepted, enabled sheet panel closes the queue (telling the runtime) and any tool sheet,
     * so one bottom sheet shows at a time.
     */
    fun panelUpdate(value: PreparedTyPanel, reply: (JSONObject) -> Unit) {
        val panel = value.panel
        if (panel.enabled && host == null) attach()
        val accepted = panelHost.update(panel)
        if (accepted && panel.enabled && panel.kind == "sheet") {
            if (queueOpen) {
                queueOpen = false
                minimalCommands.closeQueue()
            }
            if (toolsPage.isNotEmpty()) closeNativeTools()
        }
        settingsTrace(
            "panel-update",
            "panel" to panel.id,
            "session" to panel.session,
            "revision" to panel.revision,
            "enabled" to panel.enabled,
            "accepted" to accepted
        )
        reply(status().put("accepted", accepted).put("session", panel.session))
    }

    fun panelRemove(id: String, session: String) {
        panelHost.remove(id, session)
    }

    /**
     * Each accepted packet replaces the surface, marks enabled ids as live, resets the timeline,
     * bumps the counter, commits the cache and replies. Only after that may a queued startup tap
     * be replayed.
     */
    fun update(value: PreparedChromeSurface, reply: (JSONObject) -> Unit) {
        val surface = value.surface
        if (!frameOrder.accept(surface.id, surface.session, surface.generation, surface.revision)) {
            reply(status().put("accepted", false))
            return
        }
        if (surface.enabled && host == null) attach()
        val wasLive = liveChrome[surface.id] == true
        surfaces[surface.id] = surface
        if (surface.enabled) liveChrome[surface.id] = true
        if (StartupTrace.enabled()) {
            val payload = JSONObject()
            runCatching {
                payload.put("id", surface.id)
                payload.put("session", surface.session)
                payload.put("enabled", surface.enabled)
                payload.put("top", surface.rect.top)
                payload.put("height", surface.rect.height)
                payload.put("alpha", surface.rect.alpha)
                payload.put("retiresSeed", surface.enabled && !wasLive)
            }
            StartupTrace.record("chrome-packet", payload)
        }
        clocks[surface.id] = ChromeTimeline(surface.position, surface.duration, surface.playing, SystemClock.elapsedRealtime())
        updates += 1
        cache.commit(value.cache)
        reply(
            status()
                .put("session", surface.session)
                .put("accepted", true)
                .put("pendingNavigation", startupNavigation.selected != null)
        )
        // The replay is posted, so it runs after this packet's state is in place. It is sent only
        // if no nav action, suspend or destroy bumped the serial, the host is active, and the
        // current nav still has this session and is enabled. The queued tap is cleared either way.
        if (surface.enabled && surface.id == "nav" && !surface.disabled) {
            NavigationTiming.mark("nav-live-surface-accepted")
            startupNavigation.take()?.let { target ->
                val actionSerial = navigationActionSerial
                web.post {
                    if (actionSerial == navigationActionSerial && active) {
                        val current = surfaces["nav"]
                        if (current?.session == surface.session && current?.enabled == true) {
                            NavigationTiming.mark("startup-navigation-replayed")
                            listener.onAction("nav", surface.session, "navigate", target.toDouble())
                        }
                    }
                    clearStartupNavigation()
                }
            }
        }
    }

    /**
     * Ticks are ignored for an unknown id, another session, another track key or a non-finite
     * position. A negative position becomes 0, and duration and playing come from the stored
     * surface.
     */
    fun clock(value: JSONObject) {
        val id = value.optString("id")
        val surface = surfaces[id] ?: return
        if (surface.session != value.optString("session") || surface.trackKey != value.optString("trackKey")) return
        val position = value.optDouble("position", 0.0).let { if (it.isFinite()) it else return }
        clocks[id] = ChromeTimeline(position.coerceAtLeast(0.0), surface.duration, surface.playing, SystemClock.elapsedRealtime())
    }

    /**
     * A removal for another session only retires the frame order. Nav and mini removals during a
     * stage transition are delayed 900 ms. They run only if no newer removal for the id was posted
     * since and the transition has ended.
     */
    fun remove(id: String, session: String) {
        frameOrder.retire(id, session)
        val current = surfaces[id] ?: return
        if (current.session != session) return
        // Nav and mini chrome stay briefly while the stage route is entering or exiting.
        val preserveForTransition = (id == "nav" || id == "mini") && !webOverlay &&
            (pendingStageEntry || destination == "stage" || stageExit.active)
        if (StartupTrace.enabled()) {
            val payload = JSONObject()
            runCatching {
                payload.put("id", id)
                payload.put("session", session)
                payload.put("delayed", preserveForTransition)
                payload.put("route", destination)
            }
            StartupTrace.record("chrome-remove", payload)
        }
        if (preserveForTransition) {
            val serial = (chromeRemovalSerial[id] ?: 0L) + 1L
            chromeRemovalSerial[id] = serial
            web.postDelayed({
                if (chromeRemovalSerial[id] == serial &&
                    !pendingStageEntry && destination != "stage" && !stageExit.active
                ) {
                    val latest = surfaces[id]
                    if (latest?.session == session) {
                        surfaces.remove(id)
                        clocks.remove(id)
                    }
                }
            }, 900L)
        } else {
            surfaces.remove(id)
            clocks.remove(id)
        }
    }

    /**
     * Bumping the serial and clearing the removal serials cancels posted replays and delayed
     * removals. The lyrics keep-screen-on request is dropped.
     */
    fun suspend() {
        navigationActionSerial += 1
        chromeRemovalSerial.clear()
        clearStartupNavigation()
        active = false
        sleepMenuOpen = false
        stageExit.clear()
        NativeKeepScreenOn.setLyrics(false)
    }

    /**
     * Asks the runtime to refresh immediately and logs what the host holds.
     */
    fun resume() {
        active = true
        minimal.refreshNow()
        Log.i("TingyuEntry", "activity-resume host=${host != null} pages=${pages.size} surfaces=${surfaces.size} updates=$updates")
    }

    /**
     * Puts a ComposeView into the WebView's exact slot with the same layout params; AndroidView
     * later hosts the WebView inside it. This throws when the WebView has no parent, and the
     * composition is disposed when the view tree's lifecycle is destroyed.
     */
    private fun attach() {
        val viewParent = web.parent as? ViewGroup ?: error("WebView has no parent")
        parent = viewParent
        params = web.layoutParams
        index = viewParent.indexOfChild(web)
        viewParent.removeView(web)
        val view = ComposeView(web.context).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        }
        viewParent.addView(view, index, params)
        host = view
        if (graphics.enabled) graphics.compositions += 1
        Log.i("TingyuEntry", "host-attach cold-start pages=${pages.size} surfaces=${surfaces.size}")
        if (StartupTrace.enabled()) {
            val payload = JSONObject()
            runCatching {
                payload.put("pages", pages.size)
                payload.put("surfaces", surfaces.size)
                payload.put("webWidth", web.width)
                payload.put("webHeight", web.height)
            }
            StartupTrace.record("host-attach", payload)
        }
        view.setContent { Scene() }
    }

    // Root chrome composition: startup trace, stage and player effects, footer surfaces and content.
    @androidx.compose.runtime.Composable
    private fun Scene() {
        // Runs once, inside the first frame callback, to mark and trace the first native frame.
        androidx.compose.runtime.LaunchedEffect(Unit) {
            androidx.compose.runtime.withFrameNanos {
                NavigationTiming.mark("first-native-frame")
                Log.i("TingyuEntry", "first-native-frame pages=${pages.size} surfaces=${surfaces.size}")
                if (StartupTrace.enabled()) {
                    val data = JSONObject()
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
        val systemLight = (configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_NO
        val light = InterfaceAppearance.resolve(appearanceMode, systemLight)
        // Reduced motion and an inactive host both pause liquid animation and make route changes
        // instant.
        val paused = reducedMotion || !active
        val palette = rememberLiquidPalette(light, appearanceStyle, paused)
        val coverSelection = remember { CoverSelection() }
        val motionOrigin = remember { MotionOrigin() }
        val dpWidth = configuration.screenWidthDp
        val dpHeight = configuration.screenHeightDp
        // These are remembered per screen size, so a rotation or resize drops stored artwork
        // anchors and origins.
        val playerArtworkAnchor = remember(dpWidth, dpHeight) { PlayerArtworkAnchor() }
        val stageRect = remember(dpWidth, dpHeight) { mutableStateOf<androidx.compose.ui.geometry.Rect?>(null) }
        val playerPanelOrigin = remember(dpWidth, dpHeight) { mutableStateOf<androidx.compose.ui.geometry.Rect?>(null) }
        val playerOrigin = remember(dpWidth, dpHeight) { mutableStateOf<androidx.compose.ui.geometry.Rect?>(null) }
        val scenePage = destination
        val sceneStagePending = pendingStageEntry
        // Keyed on route and pending entry. Once the route is off Stage with no entry pending, the
        // stored origins are cleared so the next entry measures fresh ones.
        LaunchedEffect(scenePage, sceneStagePending) {
            if (destination != "stage" && !pendingStageEntry) {
                playerOrigin.value = null
                playerPanelOrigin.value = null
            }
        }
        val settingsPage = destination
        val settingsReturn = returningFromSettings
        // The Settings return flag stays set for 240 ms after landing on Stage, then clears
        // itself.
        LaunchedEffect(settingsPage, settingsReturn) {
            if (destination == "stage" && returningFromSettings) {
                delay(240L)
                returningFromSettings = false
            }
        }
        val activity = web.context as? Activity
        // Re-routes the activity appearance when light mode, route or the stage surface's light
        // flag changes. There is nothing to undo on dispose.
        DisposableEffect(light, destination, surfaces["stage"]?.light) {
            if (activity != null) {
                InterfaceAppearance.route(
                    activity,
                    destination == "stage",
                    surfaces["stage"]?.light ?: false,
                )
            }
            onDispose { }
        }
        val miniSleep = rememberMiniSleepUi(active && focused)
        val chromeBackdrop = rememberLayerBackdrop()
        val shellBackdrop = rememberLayerBackdrop()
        val nativeExit = rememberStageExitProgress(
            stageExit,
            reducedMotion,
            playerPanelOrigin.value != null,
        )
        val boundState = minimal.bound.collectAsState()
        val playerArtwork = minimal.artwork.collectAsState()
        // Runs after every successful composition, so the cover stack is seeded with the latest
        // artwork for the song key.
        androidx.compose.runtime.SideEffect {
            minimalCoverArtwork.seed(playerArtwork.value.songKey, playerArtwork.value.bitmap)
        }
        val playerPresentations = remember(minimal) { minimal.state.hostPresentations() }
        val playerState = playerPresentations
            .collectAsState(minimal.state.value.hostPresentation())
        val playerQueue = minimal.queue.collectAsState()
        val playerProgress = minimalPlayerEnabled() && boundState.value && !webOverlay &&
            destination == "stage" && playerPresentation == "minimal"
        val playerDetour = playerState.value.stageMotionDetour
        val playerDetourToken = playerState.value.stageMotionToken
        // The callback reports a finished detour. For example, token 5 sends 11.0 while opening
        // and 10.0 while closing. Nothing is sent without a session.
        val detourProgress = rememberPlayerDetourProgress(
            playerProgress,
            playerDetour,
            paused,
            playerDetourToken,
        ) { opening, token ->
            val playerSession = minimal.session()
            if (playerSession.isNotEmpty()) {
                // Token and direction travel as one number: token * 2 plus 1 when opening.
                listener.onAction("minimal", playerSession, "stageMotionFinished", token * 2.0 + if (opening) 1.0 else 0.0)
            }
        }
        // A detour counts as active until its progress is within 0.0001 of 1.
        val detourActive = remember(playerProgress, detourProgress) {
            derivedStateOf {
                playerProgress && detourProgress.value < 0.9999f
            }
        }
        val nativeDetour = playerState.value.stageMotionDetour || detourActive.value
        // False only when the minimal presentation is chosen but the runtime is not bound.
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
        // A morph exists only once both the panel origin and the player origin have been measured;
        // otherwise the liquid path is used.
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
        // Scales the player reveal by the part of the exit still left. While an exit is active,
        // progress 1 with exit progress 0.25 gives 0.75; otherwise the progress is used alone.
        val playerExtras = remember(liquidPlayerProgress, nativeExit) {
            derivedStateOf {
                liquidPlayerProgress.value * if (stageExit.active) 1f - nativeExit.value else 1f
            }
        }
        // True while entering Stage until the liquid progress reaches 1, except during an exit.
        val stageHandoffActive = remember(liquidPlayerProgress) {
            derivedStateOf {
                destination == "stage" && liquidPlayerProgress.value < 0.9999f && !stageExit.active
            }
        }
        val minimalVisible = minimalPlayerEnabled() && destination == "stage" &&
            playerPresentation == "minimal" && !webOverlay && boundState.value
        val playerLive = minimalVisible && !nativeDetour && !stageExit.active
        // Keep-screen-on applies only to the lyrics page of a live minimal player, with the option
        // on and the host focused and active.
        val tvWakeLyrics = minimalLyricsKeepOnEnabled &&
            playerLive && minimalCurrentPage == 1 && active && focused && !webOverlay && !stageExit.active
        androidx.compose.runtime.SideEffect {
            val keepOnActivity = web.context as? Activity
            if (keepOnActivity != null) {
                NativeKeepScreenOn.attach(keepOnActivity)
            }
            NativeKeepScreenOn.setLyrics(tvWakeLyrics)
        }
        val sceneStageExit = stageExit.active && stageExit.minimal
        // While exiting, a missing presented page falls back to the page the exit returns to.
        val renderedPresented = presented ?: stageExit.returning.takeIf { stageExit.active }
        val sceneBrowsingFooter = browsingFooter
        val renderedFooterRoute = sceneBrowsingFooter.route
        // On Stage, or while entering it, the footer detail and artist flags come from the
        // followed browsing footer; elsewhere they come from the committed shell.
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
        // Starts true unless a brand launch is running, in which case the warmup callback sets it.
        val startupCover = remember { mutableStateOf(!brandLaunch.active) }
        val renderedStageVisible = minimalPlayerEnabled() && destination == "stage" &&
            playerPresentation == "minimal" && !nativeDetour && !webOverlay
        // The brand stays visible only while there is something to show behind it: a page or a
        // live player.
        val brandVisible = (renderedPresented != null || playerLive) && startupCover.value
        val brandReducedMotion = reducedMotion || brandLaunch.reduced
        // The web layer shows under the brand while an overlay, the web page or a non-minimal stage is up.
        val brandWebLayer = webOverlay || destination == "web" ||
            (destination == "stage" && !renderedStageVisible)
        val brandAlpha = brandLaunchAlpha(
            brandLaunch,
            brandVisible,
            brandReducedMotion,
            web,
            brandWebLayer,
        )
        val renderedSettingsRoot = NativeFooterLayout.settingsRoot(destination, pageTarget, settingsRootRequested)
        // During a parked Settings handoff, the live stage surface is replaced by the kept footer
        // copy.
        val rootSurfaces = if (settingsHandoff != null && handoffFooter != null) {
            surfaces.values.filterTo(mutableListOf()) { it.id != "stage" } +
                listOfNotNull(handoffFooter)
        } else {
            surfaces.values.toList()
        }
        // No chrome shows under a web overlay. None shows while a stage entry waits for its commit
        // either, unless the liquid handoff or an exit is already running.
        val renderedSurfaces = if (webOverlay ||
            (pendingStageEntry && destination == "stage" && !stageHandoffActive.value && !stageExit.active)
        ) {
            emptyList()
        } else {
            rootSurfaces
                .filter {
                    // A surface renders when it is enabled and visible for its route. A stage
                    // surface with a zero-sized rect is dropped, and so is the stage surface while
                    // the minimal player is drawn in its place. While the native player, its
                    // handoff or an exit covers the screen, non-stage chrome is checked against
                    // the followed footer route.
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
        // With the probe disabled, the sampling layer is on only from API 31 (S), and only when
        // the sampling policy wants a web reader.
        androidx.compose.runtime.SideEffect {
            if (!nativeGraphicsEnabled) {
                webSamplingLayer.update(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && nativeWebReader)
            }
        }
        val pageHolder: SaveableStateHolder = rememberSaveableStateHolder()
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Provide reduce-motion and presentation state from the nearest scene boundary.
            CompositionLocalProvider(
                LocalChromeRendering provides (active && focused),
                LocalInterfacePalette provides palette,
                LocalLiquidReduced provides paused,
                LocalMotionOrigin provides motionOrigin,
                LocalPlayerReveal provides playerExtras,
                LocalPlayerArtworkAnchor provides playerArtworkAnchor,
                LocalMinimalMorph provides minimalMorph,
            ) {
                // Arguments bind by position, so the receiving names differ. For example,
                // playerProgress arrives as webStage, renderedStageVisible as stageHandedOff,
                // detourProgress as stageOffset, startupCover as warmupDone and stageHandoffActive
                // as miniHeld.
                sceneBoxContent(
                    this@BoxWithConstraints,
                    this@ComposeChromeHost,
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
                    shellBackdrop,
                    chromeBackdrop,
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

    /**
     * Composes every scene layer from host state. From bottom to top it draws the web shell, page
     * content, footers, stage controls, the player cover, the exit touch blocker, the queue and
     * tool sheets, host panels and the sleep menu, each ordered by zIndex.
     */
    @OptIn(ExperimentalSharedTransitionApi::class)
    @Composable
    private fun sceneBoxContent(
        scope: BoxWithConstraintsScope,
        host: ComposeChromeHost,
        surfaces: List<ChromeSurface>,
        footerSurfaces: List<ChromeSurface>,
        footerRoute: String,
        detailOpen: Boolean,
        artistDetail: Boolean,
        settingsIsRoot: Boolean,
        instantMotion: Boolean,
        anchor: PlayerArtworkAnchor,
        light: Boolean,
        webStage: Boolean,
        morph: MinimalPlayerMorph?,
        stageHandedOff: Boolean,
        exitHandedOff: Boolean,
        nativeDetour: Boolean,
        brandAlpha: State<Float>,
        palette: InterfacePalette,
        stageSampling: Boolean,
        webReader: Boolean,
        shellBackdrop: LayerBackdrop,
        chromeBackdrop: LayerBackdrop,
        stageProgress: State<Float>,
        interactionState: MutableState<Rect?>,
        liquidSource: MutableState<Rect?>,
        miniBounds: MutableState<Rect?>,
        liquidFrom: State<Float>,
        liquidTo: State<Float>,
        stageOffset: State<Float>,
        coverVisible: Boolean,
        page: NativePage?,
        playerLive: Boolean,
        warmupDone: MutableState<Boolean>,
        queue: State<MinimalQueue>,
        nativePlayerVisible: Boolean,
        selection: CoverSelection,
        holder: SaveableStateHolder,
        miniHeld: State<Boolean>,
        ui: MiniSleepUi,
        panelState: State<PlayerHostPresentation>,
    ) {
        val density = LocalDensity.current
        val maxWidth = scope.maxWidth.value
        val maxHeight = scope.maxHeight.value
        // A negative value means the web side has not reported yet, so the system bar insets,
        // converted from px to dp, are used.
        val nativeTop = if (host.nativeTop >= 0f) host.nativeTop else WindowInsets.statusBars.getTop(density) / density.density
        val nativeBottom = if (host.nativeBottom >= 0f) host.nativeBottom else WindowInsets.navigationBars.getBottom(density) / density.density
        val bottom = WindowInsets.ime.getBottom(density)
        val heightPx = maxHeight * density.density
        val screenHeight = host.web.resources.displayMetrics.heightPixels.toFloat()
        val location = IntArray(2)
        host.web.getLocationOnScreen(location)
        // True when the web view reaches to within 24dp of the screen bottom.
        val webAtBottom = location[1] + host.web.height >= screenHeight - density.density * 24f
        // Keyboard height in px, derived from the reported IME inset, the system IME inset and
        // whether the web view reaches the screen bottom. Any positive height or a running IME
        // animation counts as shown.
        val keyboardPx = chromeKeyboardPx(host.nativeIme, bottom, webAtBottom, screenHeight, heightPx, density.density)
        val keyboardShown = host.imeAnimating || keyboardPx > 0f
        val stageSurface = surfaces.firstOrNull { surface -> surface.id == "stage" }
        val stageControlsVisible = stageSurface != null && !stageSurface.controlsHidden
        val stageRect = NativeFooterLayout.rect("stage", maxWidth, maxHeight, nativeTop, nativeBottom, false)
        val stageReduced = host.reducedMotion || stageSurface?.reducedMotion == true
        // Keyed on route, stage visibility and orientation. A new key recreates the animation at
        // its target, so those switches jump instead of fading. The duration is 0 ms under reduced
        // motion.
        val stageControls = key(host.destination == "stage", host.stageVisible, maxWidth > maxHeight) {
            animateFloatAsState(
                targetValue = if (stageControlsVisible) 1.0f else 0.0f,
                animationSpec = tween(durationMillis = if (stageReduced) 0 else 240),
                label = "stage-controls-presence"
            )
        }
        // After each composition, publishes the subtitle layout, tagged with whether Stage is
        // active. The string comparison keeps the listener from hearing the same layout twice.
        val publishStageLayout = remember(maxWidth, maxHeight, nativeBottom, stageRect, stageControlsVisible, stageReduced, host) {
            {
                val layout = stageSubtitleLayout(maxWidth, maxHeight, nativeBottom, stageRect, stageControlsVisible, stageReduced)
                    .put("active", host.destination == "stage" && host.stageVisible)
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
        // An open web overlay empties the cache, so no stale footer keeps rendering behind it.
        val cacheFooters = remember(host, footerSurfaces) {
            {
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
        val navVisible = NativeFooterLayout.targetVisible("nav", host.destination, footerRoute, host.pendingStageEntry, host.stageExit.active, detailOpen, maxWidth, artistDetail, settingsIsRoot, host.webOverlay, keyboardShown)
        val miniVisible = NativeFooterLayout.targetVisible("mini", host.destination, footerRoute, host.pendingStageEntry, host.stageExit.active, detailOpen, maxWidth, artistDetail, settingsIsRoot, host.webOverlay, keyboardShown)
        // The nav enters over 250 ms, or over 280 ms after a 90 ms delay while a stage exit runs,
        // and it leaves over 220 ms. Instant motion snaps.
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
        // Tops in px of the footers that will occupy the bottom, used as page clearance. The list
        // is empty while the keyboard shows, and a footer counts only if it is live or would be
        // seeded, and is visible for the route.
        val footerTops = when {
            keyboardShown -> emptyList()
            else -> listOf("nav", "mini").mapNotNull { footer ->
                when {
                    !surfaces.any { surface -> surface.id == footer } && !ChromeBootSeed.shouldSeed(footer, host.destination, host.firstHomeFrame, host.webOverlay, host.liveChrome) -> null
                    !NativeFooterLayout.visible(footer, host.destination, host.collectionDetail, maxWidth, settingsIsRoot = settingsIsRoot) -> null
                    else -> chromeFooterRect(footer, maxWidth, maxHeight, nativeTop, nativeBottom, density.density, keyboardPx, host.collectionDetail).top * density.density
                }
            }
        }
        // Cache key for the startup home page: home tab 1 maps to "library", and any other route
        // maps to "home".
        val pageKey = when {
            host.destination == "home" && host.selectedTab == 1 -> "library"
            setOf("home", "collection", "search", "settings").contains(host.destination) -> host.destination
            else -> "home"
        }
        val homePage = remember(pageKey, maxWidth, maxHeight, nativeTop, nativeBottom) {
            host.cache.page(pageKey, maxWidth, maxHeight, nativeTop).copy(safeBottom = nativeBottom)
        }
        // Runs only during a brand launch, until its callback sets warmupDone, which also lets the
        // brand cover become visible.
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
                light,
                host.minimalPlayerEnabled(),
                onWarm
            )
        }
        // Counts mounted probe layers while this effect is composed; the C31 mode is excluded.
        if (host.graphics.enabled && host.graphics.mode != GraphicsProbeMode.C31) {
            DisposableEffect(Unit) {
                host.graphics.layerMounts += 1
                onDispose {
                    host.graphics.layerMounts -= 1
                }
            }
        }
        // The web stage is drawn inside the player container only when a morph exists and no
        // overlay is open. Either Stage must be shown without the minimal player taking over, or
        // an exit must run without the minimal exit taking over.
        val morphStage = !webStage && !host.webOverlay && morph != null &&
            (host.destination == "stage" && !stageHandedOff || host.stageExit.active && !exitHandedOff)
        val webOwnsPixels = webOwnsRoutePixels(host.destination, host.webOverlay, host.stageExit.active) && !exitHandedOff
        // Builds the shell layer. Without the probe, from API 31, the shell layer is also recorded
        // as the shell backdrop when the sampling policy asks for a web reader.
        val shellModifier = Modifier
            .fillMaxSize()
            .zIndex(
                when {
                    // The brand launch puts the shell above everything. During stage, overlay or
                    // exit, the shell rises above the page layer: the morph at 2.2 sits above the
                    // footers but under the stage controls (2.6), and a stage with no native detour at 0.5
                    // sits under the footers. Otherwise the web sits below all native layers.
                    host.brandLaunch.active -> 100.0f
                    host.destination == "stage" && !stageHandedOff || host.webOverlay || host.stageExit.active && !exitHandedOff -> when {
                        morphStage -> 2.2f
                        host.destination == "stage" && !nativeDetour -> 0.5f
                        else -> 1.25f
                    }
                    else -> -1.0f
                }
            )
            .graphicsLayer {
                // During a brand launch the whole shell fades with the brand alpha over the launch
                // background.
                alpha = if (host.brandLaunch.active) brandAlpha.value else 1f
            }
            .then(if (host.brandLaunch.active) Modifier.background(palette.launch) else Modifier)
            .then(if (morphStage) Modifier.minimalPlayerContainer(morph) else Modifier)
            .then(if (!stageSampling && Build.VERSION.SDK_INT >= 31 && webReader) Modifier.layerBackdrop(shellBackdrop) else Modifier)
        Box(shellModifier) {
            AndroidView(
                factory = { host.web },
                modifier = Modifier
                    .fillMaxSize()
                    .then(
                        if (stageSampling && host.graphics.mode != GraphicsProbeMode.C31) {
                            Modifier.graphicsLayer {
                                // With the probe on and outside C31 mode, the web view gets an
                                // alpha just below 1 from API 31, which stays visually opaque.
                                alpha = if (Build.VERSION.SDK_INT >= 31) 0.999f else 1f
                            }
                        } else {
                            Modifier
                        }
                    )
                    .then(
                        if (webStage) {
                            // When webStage is set, the web view shows only while the web owns the
                            // route's pixels.
                            Modifier.graphicsLayer { alpha = if (webOwnsPixels) 1f else 0f }
                        } else if (morphStage) {
                            Modifier.minimalStageCanvas(morph, webOwnsPixels)
                        } else {
                            Modifier.liquidPlayer(liquidSource.value, liquidFrom, host.stageExit, liquidTo, webOwnsPixels)
                        }
                    )
                    .graphicsLayer { sceneTranslateOverlay(webStage, host, maxHeight, density, stageOffset, this) }
            )
            if (host.brandLaunch.active) {
                BrandLaunchSurface(palette, host.reducedMotion || host.brandLaunch.reduced)
            }
        }
        // This layer sits above the web shell off Stage and at 0 on Stage. With the probe on and
        // sampling the stage route, it records the chrome backdrop itself.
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
                // Before any page is presented, the cached home page stands in on the first home
                // frame. Its actions are ignored.
                if (page == null && host.firstHomeFrame && host.destination == "home") {
                    NativePageView(homePage, Modifier.fillMaxSize().zIndex(1.0f), onAction = { _: String, _: String, _: Double -> })
                }
                SharedTransitionLayout {
                    sceneSharedContent(host, nativePlayerVisible, page, density, instantMotion, selection, holder, heightPx, footerTops, this)
                }
            }
        }
        if (host.firstHomeFrame && host.destination == "home" && !host.webOverlay) {
            LaunchedEffect(Unit) { cachedShellFrameBoundary() }
        }
        // One keyed block per footer id, so each footer keeps its own animation state.
        val surfaceMap = surfaces.associateBy { it.id }.toMutableMap()
        for (id in listOf("nav", "mini", "stage")) {
            key(id) {
                val liveSurface = surfaceMap[id]
                val selectedTab = host.selectedTab
                val startupSelected = host.startupSelected
                val firstHomeFrame = host.firstHomeFrame
                val destination = host.destination
                val webOverlay = host.webOverlay
                val collectionDetail = host.collectionDetail
                // A seed is built only when no live surface exists, seeding is still allowed and
                // the footer is visible for the route. A seeded nav shows the startup tap or the
                // current tab.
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
                            NativeFooterLayout.visible(id, host.destination, host.collectionDetail, maxWidth, settingsIsRoot = settingsIsRoot) -> {
                            val chrome = host.cache.chrome(id, maxWidth, maxHeight, nativeBottom, nativeTop)
                            if (id == "nav") {
                                chrome.copy(selected = host.startupSelected ?: host.selectedTab)
                            } else {
                                chrome
                            }
                        }
                        else -> null
                    }
                }
                // On Stage without a morph, the mini fades four times faster than the player
                // reveal: a reveal of 0.1 gives 0.6, and 0.25 or more gives 0.
                val miniAlpha = when {
                    host.destination == "stage" -> when {
                        morph != null -> morph.miniAlpha()
                        else -> (1.0f - stageProgress.value * 4.0f).coerceIn(0.0f, 1.0f)
                    }
                    else -> 1.0f
                }
                // Decides whether a footer without a live packet keeps rendering from the cache
                // while it animates out. On Stage the mini is dropped once it is invisible, unless
                // an exit or handoff holds it.
                val retained = when (id) {
                    "nav" -> navVisible || navPresence.value > 0.001f
                    "mini" -> when {
                        !miniVisible && !(miniPresence.value > 0.001f) -> false
                        host.destination == "stage" && !(miniAlpha > 0.001f) && !host.stageExit.active && !miniHeld.value -> false
                        else -> true
                    }
                    else -> false
                }
                // Takes the live packet first, then a seed, then the cached surface for a footer
                // still fading out, with the last nav as a second fallback.
                val surface = liveSurface ?: seededSurface ?: if (retained) {
                    footerCache[id] ?: if (id == "nav") lastNav.value else null
                } else {
                    null
                }
                if (surface != null) {
                    if (id == "nav" && liveSurface != null) {
                        SideEffect { recordNavSurface(liveSurface, footerCache, lastNav) }
                    }
                    if (id == "mini" && liveSurface != null) {
                        SideEffect { footerCache["mini"] = liveSurface }
                    }
                    // Tab highlight: a startup tap wins, then search maps to 2 and Settings to 3;
                    // otherwise the home tab is used.
                    val selectedIndex = host.startupSelected ?: when (host.destination) {
                        "search" -> 2
                        "settings" -> 3
                        else -> host.selectedTab.coerceIn(0, 1)
                    }
                    val paint = surface.interfacePaint(palette)
                    // The nav hides its controls under the keyboard, when a live packet marks it
                    // disabled, and on Settings pages below the root.
                    val painted = when (id) {
                        "nav" -> paint.copy(
                            controlsHidden = keyboardShown || liveSurface != null && paint.disabled || host.destination == "settings" && !settingsIsRoot,
                            selected = selectedIndex
                        )
                        else -> paint
                    }
                    val rect = chromeFooterRect(id, maxWidth, maxHeight, nativeTop, nativeBottom, density.density, keyboardPx, detailOpen)
                    LaunchedEffect(id, liveSurface == null, painted.session) {
                        footerFrameTrace(liveSurface, id, painted, rect, nativeBottom, maxWidth, maxHeight)
                    }
                    // Flipped after the first frame, so the first placement snaps instead of
                    // springing.
                    val settled = remember(id) { mutableStateOf(false) }
                    LaunchedEffect(id) {
                        settleAfterFrame(settled)
                    }
                    // Springs only for footers after the first frame, with no keyboard, a focused
                    // and active host, and motion allowed. The stage surface always snaps.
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
                        handleSurfaceAction(
                            id,
                            painted,
                            keyboardShown,
                            settingsIsRoot,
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
                    // Places the footer at its rect left and animated top in dp, sized to the
                    // rect. Alpha and translation come from graphicsLayerFor.
                    val chromeModifier = Modifier
                        .zIndex(2.0f)
                        .offset { miniOffset(density, rect, chromeY) }
                        .size(Dp(rect.width), Dp(rect.height))
                        .graphicsLayer {
                            graphicsLayerFor(
                                id,
                                maxWidth,
                                maxHeight,
                                rect,
                                density,
                                keyboardShown,
                                miniAlpha,
                                stageControls,
                                miniPresence,
                                navPresence,
                                this
                            )
                        }
                        .chromeInteraction(onAction)
                    // Nav and mini sit at z 2 with the chrome backdrop. The stage box sits above
                    // them at 2.6 and follows the morph section or the liquid player, or adds
                    // nothing when the web draws the stage.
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
                                .graphicsLayer { applyTranslation(webStage, maxHeight, density, stageOffset, this) }
                        ) {
                            // Stage controls sample the chrome backdrop when the probe is on, and
                            // the shell backdrop otherwise.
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
        // The cover shows while the minimal player is visible, or while it is held in place during
        // a route change.
        val coverShown = coverVisible || host.minimalCoverHold
        // The cover rises to 3, above the footers and stage controls but below the exit touch
        // blocker, only while visible and not in a native detour, and only if not returning from settings or
        // the stage is visible.
        val coverZ = when {
            !coverVisible -> 0.5f
            nativeDetour -> 0.5f
            !host.returningFromSettings -> 3f
            host.stageVisible -> 3f
            else -> 0.5f
        }
        // The exit policy picks either no animation, or a 300 ms slide down with a 200 ms fade.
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
            minimalPlayerContent(ui, anchor, light, nativeTop, nativeBottom, queue)
        }
        // Each of these effects restarts when its keys change and resets one piece of player
        // state.
        LaunchedEffect(host.minimalCoverHold, page?.key) { minimalCoverHoldReset(host, page) }
        LaunchedEffect(playerLive, host.minimalResumePending) { minimalResumeReset(playerLive, host) }
        LaunchedEffect(host.minimalSessionToken) { minimalLastPageReset(host) }
        // Queue sheet above the page and player layers. Dismissing it also tells the runtime that
        // the queue closed.
        TyPanelOverlay(host.queueOpen, light, Modifier.fillMaxSize().zIndex(6.0f), {
            host.queueOpen = false
            host.queueCommands.closeQueue()
        }) {
            queueSheet(light, queue, panelState)
        }
        val lastToolsPage = remember { mutableStateOf("") }
        // Remembers the last open tools page so the sheet still has content while it animates
        // closed.
        LaunchedEffect(host.toolsPage) { toolsPageRemember(host, lastToolsPage) }
        TyPanelOverlay(host.toolsPage.isNotEmpty(), light, Modifier.fillMaxSize().zIndex(6.0f), {
            host.closeNativeTools()
        }) {
            val tools = host.minimal.tools.collectAsState()
            val toolsPage = host.toolsPage.ifEmpty { lastToolsPage.value }
            // Moving from quality to effects or lx slides forward (direction 1); any other change
            // slides back. For a 1080 px wide sheet moving forward, the new page starts 216 px to
            // the right and the old one leaves 180 px to the left.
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
                pageSheets(light, tools, panelState, shownPage)
            }
        }
        if (host.stageExit.active) {
            // Full-screen layer that takes all touches while the stage exits.
            Box(
                Modifier
                    .fillMaxSize()
                    .zIndex(4.0f)
                    .pointerInput(Unit) {
                        // The loop consumes every pointer change until the box leaves composition
                        // when the exit ends.
                        awaitPointerEventScope {
                            while (true) {
                                awaitPointerEvent().changes.forEach { it.consume() }
                            }
                        }
                    }
            )
        }
        // Probe-only marker label. Tapping it calls the graphics marker listener.
        if (host.graphics.enabled) {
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
        // Restarts when the route, the presented key or the overlay changes; pageFallbackDelay may
        // set handoffRetry.
        LaunchedEffect(host.destination, presented?.key, host.webOverlay) { pageFallbackDelay(host, handoffRetry) }
        if (handoffRetry.value || host.settingsHandoffFailed) {
            NativePageFallbackPanel(
                host.destination,
                LocalInterfacePalette.current.light,
                Modifier
                    .fillMaxSize()
                    .zIndex(1.5f)
                    .drawWithContent {
                        drawContent()
                        // After the fallback panel draws, a timed-out handoff is completed on a
                        // later main-thread turn, and only if it is still the pending draw
                        // handoff.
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
                    // A manual retry hides the panel and asks the current route to refresh.
                    handoffRetry.value = false
                    host.settingsHandoffFailed = false
                    host.pageListener?.onAction(host.destination, "", "", "__refresh", "manual-retry", 0.0)
                }
            )
        }
        // The sleep menu shows only while it is requested and the host is active, with no overlay
        // and no exit.
        val sleepMenuShown = host.sleepMenuOpen && !host.webOverlay && host.active && !host.stageExit.active
        TyPanelOverlay(sleepMenuShown, light, Modifier.fillMaxSize().zIndex(10.0f), {
            host.sleepMenuOpen = false
        }) {
            sleepMenuContent(ui, nativeTop, nativeBottom, light)
        }
        SupportSheetLayer(host.supportSheet, host.supportCopyJson, light, {
            host.supportSheet = null
        })
        // Host panels sit above the queue and tool sheets (6) and below the sleep menu (10).
        TyPanelLayer(host.panelHost, light, Modifier.fillMaxSize().zIndex(9.0f))
    }

    companion object {
        /**
         * At most this many route pages keep saved state in the holder.
         */
        private const val DETAIL_PAGE_CAP = 12

        private fun sceneSurface(state: MutableState<ChromeSurface>) = state.value
        /**
         * For example, a maxHeight of 800 dp at density 2.75 with stageOffset 0.5 moves the web
         * view 1100 px down.
         */
        private fun sceneTranslateOverlay(
            webStage: Boolean,
            host: ComposeChromeHost,
            maxHeight: Float,
            density: Density,
            stageOffset: State<*>,
            graphicsLayer: GraphicsLayerScope,
        ) {
            // The offset is applied only when webStage is set and there is no web overlay. Otherwise it
            // is reset to zero.
            graphicsLayer.translationY =
                if (webStage && !host.webOverlay) (maxHeight * density.density * (stageOffset.value as Number).toFloat()) else 0.0f
        }

        /**
         * Picks the page to show and animates route changes through one AnimatedContent keyed by
         * route key, choosing the motion from the policy kind and host flags.
         */
        @Composable
        private fun sceneSharedContent(
            host: ComposeChromeHost,
            nativePlayerVisible: Boolean,
            page: NativePage?,
            density: Density,
            instantMotion: Boolean,
            selection: CoverSelection,
            holder: SaveableStateHolder,
            heightPx: Float,
            footerTops: List<Float>,
            scope: SharedTransitionScope,
        ) {
            var shownPage = page
            // While on the stage with nativePlayerVisible set, the target is null, so the route key becomes "stage".
            // This happens only when no stage exit is active.
            if (host.destination == "stage" && nativePlayerVisible && !host.stageExit.active) {
                shownPage = null
            }
            val modifier = Modifier.fillMaxSize().zIndex(1.0f)
            // The spec reads host flags only when a transition starts, so it sees their current
            // values. It is rebuilt only when host, density or instantMotion change.
            val transitionSpec = remember(host, density, instantMotion) {
                fun AnimatedContentTransitionScope<NativePage?>.(): ContentTransform {
                    val from = initialState
                    // A null starting page counts as "" on the very first home frame and as
                    // "stage" otherwise, so the first home page is not treated as coming from
                    // Stage.
                    val fromKey: String = from?.let { NativeMotionPolicy.pageRouteKey(it.key) } ?: (if (host.firstHomeFrame) "" else "stage")
                    val to = targetState
                    val toKey: String = to?.let { NativeMotionPolicy.pageRouteKey(it.key) } ?: "stage"
                    val roundToPx28 = with(density) { 28.dp.roundToPx() }
                    val roundToPx8 = with(density) { 8.dp.roundToPx() }
                    val easing: Easing = TingYuMotion.emphasized
                    val spec: FiniteAnimationSpec<IntOffset> = tween(TingYuMotion.PushMs, 0, easing)
                    // A direct move from Stage to Settings counts as a handoff when Stage was
                    // visible or a draw handoff is pending. Such moves are drawn without motion.
                    val stageToSettings = fromKey == "stage" &&
                        toKey.startsWith("settings:") &&
                        (host.stageVisible || host.settingsDrawHandoff != null)
                    // A return to a hidden minimal stage is the only Settings return that keeps
                    // its motion.
                    val returnToMinimal = host.returningFromSettings &&
                        host.playerPresentation == "minimal" &&
                        !host.stageVisible
                    // The last argument is true for instantMotion, for a settings return that is not to the
                    // minimal player, for a stage-to-settings handoff, or when the stage exit
                    // suppresses return motion from the stage.
                    val kind = NativeMotionPolicy.kind(
                        fromKey,
                        toKey,
                        host.backwards,
                        instantMotion ||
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
                            // Stage to Settings without a handoff: the page slides in 28 dp and
                            // fades in over 240 ms, while the stage does not animate.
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
                                // Settings back to a hidden minimal stage: the page slides out to
                                // the right and fades, drawn above the incoming stage.
                                transform = EnterTransition.None togetherWith (slideOutHorizontally(tween(220, 0, easing)) { roundToPx28 } +
                                    fadeOut(tween(200, 0, easing), 0.0f))
                                transform.targetContentZIndex = -1.0f
                            } else {
                                // Other stage changes fade in over 140 ms. When going to Stage,
                                // the old page holds for 520 ms and then vanishes within 1 ms;
                                // otherwise it fades out over 100 ms.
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
                            transform = (slideInHorizontally(tween(TingYuMotion.TabInMs, 0, easing)) { roundToPx8 } +
                                fadeIn(tween(TingYuMotion.TabInMs, 0, easing), 0.0f)) togetherWith (slideOutHorizontally(tween(TingYuMotion.TabOutMs, 0, easing)) { -roundToPx8 } +
                                fadeOut(tween(TingYuMotion.TabOutMs, 0, easing), 0.0f))
                        }
                        NativeMotionKind.PUSH -> {
                            transform = (slideInHorizontally(spec) { roundToPx28 } +
                                fadeIn(tween(TingYuMotion.PushMs, 0, easing), 0.0f)) togetherWith (slideOutHorizontally(spec) { -roundToPx28 / 3 } +
                                fadeOut(tween(200, 0, easing), 0.0f))
                        }
                        NativeMotionKind.POP -> {
                            transform = (slideInHorizontally(tween(220, 0, easing)) { -roundToPx28 / 3 } +
                                fadeIn(tween(220, 0, easing), 0.0f)) togetherWith (slideOutHorizontally(tween(220, 0, easing)) { roundToPx28 } +
                                fadeOut(tween(200, 0, easing), 0.0f))
                            // The incoming page is drawn under the one leaving, so the pop
                            // uncovers it.
                            transform.targetContentZIndex = -1.0f
                        }
                    }
                    // No size transform is used.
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
                    heightPx,
                    footerTops,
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
            heightPx: Float,
            footerTops: List<Float>,
            animatedContentScope: AnimatedContentScope,
            page: NativePage?,
        ) {
            // The stage and web routes render an empty placeholder, so the transition still has
            // content to animate.
            if (page == null) {
                Box(Modifier.fillMaxSize())
            } else {
                val routeKey = NativeMotionPolicy.pageRouteKey(page.key)
                // The cover binding is created once per route key and captures the direction at
                // entry.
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
                        // With the cap of 12, showing a 13th route key evicts the least recently
                        // shown key and removes its saved state. Re-adding an existing key moves
                        // it to the newest end.
                        while (host.savedPageKeys.size > DETAIL_PAGE_CAP) {
                            val oldest = host.savedPageKeys.first()
                            host.savedPageKeys.remove(oldest)
                            holder.removeState(oldest)
                        }
                        onDispose { }
                    }
                    val density = LocalDensity.current
                    // A zero viewport gives Infinity, and a NaN scale fails the positive test, so
                    // the page is not drawn until a usable viewport arrives. For example, 1080 px
                    // over 360 gives 3.
                    val scale = host.web.width / page.viewport
                    if (Math.abs(scale) <= Float.MAX_VALUE && scale > 0.0f) {
                        holder.SaveableStateProvider(routeKey) {
                            host.pageLayer(page, scale, heightPx, footerTops, density, selection, routeKey)
                        }
                    }
                }
            }
        }
    }

    /**
     * Positions the page by its CSS rect times the scale, sizes its height through
     * nativePageHeightPx, gives it footer clearance, and on each draw offers the page to a waiting
     * Settings draw handoff.
     */
    @Composable
    private fun pageLayer(
        page: NativePage, scale: Float, rootHeightPx: Float, footerTops: List<Float>,
        density: Density, coverSelection: CoverSelection, selectionKey: String,
    ) {
        // For example, a rect top of 56 at scale 3 places the page 168 px down.
        val top = page.rect.top * scale
        val height = nativePageHeightPx(
            page.id, page.document != null, page.rect.height * scale, top, rootHeightPx,
        )
        // Clearance keeps 12 dp, in px, from the footer tops.
        val bottomClearance = nativePageBottomClearance(
            top, height, footerTops, density.density * 12f,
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
                // On each draw while a draw handoff waits on Settings, the handoff decides whether
                // this page completes it. Completion is posted and runs only if the handoff is
                // still current, which clears it.
                val handoff = settingsDrawHandoff ?: return@drawWithContent
                if (destination == "settings") {
                    handoff.pageDrawn(
                        page, presented, pageNavigations[page.id].orEmpty(),
                    ) { onFirstFrame ->
                        web.post {
                            if (settingsDrawHandoff === handoff) {
                                settingsDrawHandoff = null
                                onFirstFrame()
                                navigationTrace("stage-settings-drawn")
                            }
                        }
                    }
                }
            }
        // Passes the bottom clearance and a trace identity whose last flag is true only on
        // Settings with no pending stage entry.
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
        // Checks, in order, that the host is active, no stage entry is pending, the route and
        // presented key match, the page is still stored, the stored page still accepts
        // interaction, and its navigation is current. The first failure names the rejection.
        val emit: (String, String, Double) -> Unit = remember(page, coverSelection, selectionKey) {
            { control: String, argument: String, value: Double ->
                val current = pages[page.id]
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
                // A rejected action on the current route asks for a refresh with the rejection as
                // reason; elsewhere it is dropped.
                if (rejection.isNotEmpty()) {
                    if (destination == page.id) {
                        pageListener?.onAction(page.id, page.session, page.key, "__refresh", rejection, 0.0)
                    }
                } else {
                    coverSelection.acceptAction(selectionKey, control)
                    // Support controls open the native support sheet with the stored page's
                    // support text instead of going to the listener.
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

    /**
     * Keeps the live nav both as the last nav and in the footer cache, so it can keep rendering
     * while it fades out.
     */
    private fun recordNavSurface(
        surface: ChromeSurface, target: SnapshotStateMap<String, ChromeSurface>,
        navSurface: MutableState<ChromeSurface?>,
    ) {
        navSurface.value = surface
        target["nav"] = surface
    }

    /**
     * Converts the rect left and the animated top from dp to whole px.
     */
    private fun miniOffset(density: Density, rect: ChromeRect, y: State<Float>) =
        with(density) {
            IntOffset(rect.left.dp.roundToPx(), y.value.dp.roundToPx())
        }

    /**
     * Computes footer alpha, translation and scale. Arguments bind by position: currentTop
     * receives maxWidth and stageTop receives maxHeight, so the stage slide applies only in
     * landscape. There the stage moves down by (maxHeight - rect.top) dp, scaled by 1 minus the
     * stage controls presence.
     */
    private fun graphicsLayerFor(
        id: String, currentTop: Float, stageTop: Float, rect: ChromeRect, density: Density,
        interaction: Boolean, miniAlpha: Float, stageProgress: State<Float>,
        miniPresence: State<Float>, navPresence: State<Float>, layer: GraphicsLayerScope,
    ) = with(layer) {
        if (id == "stage" && currentTop > stageTop) {
            translationY = (stageTop - rect.top) * density.density * (1f - stageProgress.value)
        }
        // Footers vanish under the keyboard. The mini multiplies rect alpha by its route presence
        // alpha and by miniAlpha; the nav multiplies rect alpha by its presence.
        alpha = when {
            id != "stage" && interaction -> 0f
            id == "mini" -> rect.alpha * NativeFooterLayout.miniPresenceAlpha(
                destination, miniPresence.value, settingsFromStage,
            ) * miniAlpha
            id == "nav" -> rect.alpha * navPresence.value
            else -> rect.alpha
        }
        // The nav rises 20 dp and grows from 0.96 to 1 as its presence goes from 0 to 1; at 0.5 it
        // sits 10 dp low at scale 0.98. Off Stage, the mini rises 14 dp.
        if (id == "nav") {
            translationY = with(density) { ((1f - navPresence.value) * 20f).dp.toPx() }
            val navScale = navPresence.value * 0.04f + 0.96f
            scaleX = navScale
            scaleY = navScale
        } else if (id == "mini" && destination != "stage" && !pendingStageEntry && !stageExit.active) {
            translationY = with(density) { ((1f - miniPresence.value) * 14f).dp.toPx() }
        }
    }

    /**
     * Guards come first: no actions during a Settings handoff, on hidden stage controls, on
     * footers under the keyboard, or on a nav or mini less than 85% present. The mini also refuses
     * on or near Stage. Arguments bind by position: contentClipSourceBounds is the panel origin,
     * contentClipRect the mini bounds and contentClipTargetBounds the player origin.
     */
    private fun handleSurfaceAction(
        id: String, surface: ChromeSurface, interaction: Boolean, settingsNavVisible: Boolean,
        navShown: Boolean, miniShown: Boolean, target: ChromeSurface?, rect: ChromeRect,
        localDensity: Density, navPresence: State<Float>, miniPresence: State<Float>, miniY: State<Float>,
        contentClipSourceBounds: MutableState<Rect?>, contentClipRect: MutableState<Rect?>,
        contentClipTargetBounds: MutableState<Rect?>, control: String, value: Double,
    ) {
        if (settingsHandoff != null) return
        if (id == "stage" && surface.controlsHidden) return
        if (id != "stage" && interaction) return
        if (id == "nav" && destination == "settings" && !settingsNavVisible) return
        if (id == "nav" && (!navShown || navPresence.value < 0.85f)) return
        if (id == "mini" && (!miniShown || miniPresence.value < 0.85f || destination == "stage" || pendingStageEntry || stageExit.active)) return
        // Without a live target, the tap belongs to the startup path: presses and releases are
        // timed, and a nav navigate is queued with a toast until a live nav arrives.
        val importedTarget = target ?: surfaces[id]?.takeIf { it.enabled }
        if (importedTarget == null) {
            when (control) {
                "interactionStart" ->
                    NavigationTiming.markGesture("startup-nav-press", -1.0)
                "interactionEnd" ->
                    NavigationTiming.markGesture("startup-nav-release", -1.0)
                "navigate" -> if (id == "nav" && active) {
                    val index = value.toInt()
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
        // The packet that drew the control must still be the enabled surface with the same
        // session.
        if (!active || surfaces[surface.id]?.enabled != true || surfaces[surface.id]?.session != surface.session) return
        // Mutating actions cannot survive navigation onto another playable track.
        if (control in setOf("next", "previous", "toggle", "seek") &&
            surfaces[surface.id]?.trackKey != surface.trackKey
        ) {
            return
        }
        // Opening the queue, quality or stage, or navigating, closes the sleep menu.
        when (control) {
            "queue" -> sleepMenuOpen = false
            "quality" -> sleepMenuOpen = false
            "openStage" -> sleepMenuOpen = false
            "navigate" -> sleepMenuOpen = false
        }
        // Records the mini bounds and the artwork start for the stage entry morph. For example, a
        // rect left of 12, width 336, animated top 700 and height 64 at density 3 gives source
        // bounds (36, 2100, 1044, 2292). Without measured mini bounds, the target is a 34 dp
        // square at left 16, top 9.
        if (surface.id == "mini" && control == "openStage") {
            val sourceBounds = Rect(
                rect.left * localDensity.density,
                miniY.value * localDensity.density,
                (rect.left + rect.width) * localDensity.density,
                (miniY.value + rect.height) * localDensity.density,
            )
            contentClipSourceBounds.value = sourceBounds
            contentClipTargetBounds.value = contentClipRect.value ?: Rect(
                (rect.left + 16f) * localDensity.density,
                (miniY.value + 9f) * localDensity.density,
                (rect.left + 50f) * localDensity.density,
                (miniY.value + 43f) * localDensity.density,
            )
            // Marks the entry pending, and clears it after 900 ms if the route has not reached
            // Stage and no newer request has replaced this one.
            pendingStageEntry = true
            stageEntryRequest++
            val request = stageEntryRequest
            web.postDelayed({ clearStageEntry(request) }, 900L)
        }
        // Applies the tab locally: 3 is Settings at its index, 2 is search and anything else is
        // home; 0 and 1 also pick the home tab.
        if (surface.id == "nav" && control == "navigate") {
            navigationActionSerial++
            clearStartupNavigation()
            destination = when (value.toInt()) {
                3 -> "settings"
                2 -> "search"
                else -> "home"
            }
            settingsRootRequested = destination == "settings"
            syncWebBackground()
            if (value.toInt() in 0..1) selectedTab = value.toInt()
            pageTarget = if (destination == "settings") "settings:index" else ""
            entryKey = pageTarget
            resolvePage()
        }
        // Forwarded after the local state has changed.
        listener.onAction(surface.id, surface.session, control, value)
    }

    // Drops the pending stage entry when this request is still the current one and the stage was not reached.
    internal fun clearStageEntry(request: Long) {
        if (request == stageEntryRequest && destination != "stage") pendingStageEntry = false
    }
    internal fun applyTranslation(webStage: Boolean, offset: Float, density: Density, progressState: State<Number>, graphicsLayer: GraphicsLayerScope) {
        // With webStage set, the offset is scaled by screen density and progress, so 12 at density
        // 2.75 and progress 0.5 gives 16.5 px. Otherwise it is always 0, whatever the
        // progress.
        graphicsLayer.translationY = if (webStage) offset * density.density * progressState.value.toFloat() else 0f
    }

    /**
     * Binds the minimal player surface to the runtime and host callbacks. Its on-screen bounds
     * feed the shared artwork anchor.
     */
    @Composable
    internal fun AnimatedVisibilityScope.minimalPlayerContent(
        ui: MiniSleepUi,
        sharedArtworkAnchor: PlayerArtworkAnchor,
        light: Boolean,
        safeTop: Float,
        safeBottom: Float,
        minimalQueue: State<MinimalQueue>,
    ) {
        // The sleep label has three states: timer off, pause at the end of the track, and timer
        // running. If the menu cannot open, a toast is shown. Every page change updates the
        // current page, and a new last page is also reported as "pageChanged".
        MinimalPlayerSurface(
            runtime = minimal,
            commands = minimalCommands,
            queue = minimalQueue.value,
            onOpenQueue = { openNativeQueue() },
            onOpenTools = { openNativeTools(it) },
            sleepActive = ui.snapshot.active,
            sleepLabel = if (!ui.snapshot.active) "定时关闭" else if (ui.snapshot.waiting) "本曲结束暂停，点击修改或取消" else "定时已开启，点击修改或取消",
            onOpenSleep = { if (!openSleepTimer(minimalSleepAnchor)) Toast.makeText(web.context,"原生定时面板暂不可用，请稍后重试",Toast.LENGTH_SHORT).show() },
            onSleepAnchor = { minimalSleepAnchor = it },
            initialPage = minimalLastPage,
            resetToken = minimalSessionToken,
            coverStack = minimalCoverStack,
            coverArtwork = minimalCoverArtwork,
            onPageChanged = { page -> minimalCurrentPage = page; if (minimalLastPage != page) { minimalLastPage = page; listener.onAction("minimal",minimal.session(),"pageChanged",page.toDouble()) } },
            light = light,
            safeTop = safeTop,
            safeBottom = safeBottom,
            onCollapse = { minimalCommands.collapse() },
            onOpenStage = { minimalCommands.openStage() },
            modifier = Modifier.fillMaxSize().onGloballyPositioned { sharedArtworkAnchor.canvas(it) },
        )
    }

    @Composable
    internal fun queueSheet(
        light: Boolean,
        queueState: State<MinimalQueue>,
        presentationState: State<PlayerHostPresentation>,
    ) {
        // The queue's own mode wins, and an empty mode falls back to the presentation mode.
        // Reorders carry the version of the queue the sheet is showing.
        MinimalQueueSheet(
            queue = queueState.value,
            light = light,
            mode = queueState.value.mode.ifEmpty { presentationState.value.mode },
            onClose = { queueOpen = false; queueCommands.closeQueue() },
            onPlay = { queueCommands.queuePlay(it) },
            onRemove = { queueCommands.queueRemove(it) },
            onReorder = { from, to -> queueCommands.queueReorder(from, to, queueState.value.version) },
            onToggleMode = { queueCommands.togglePlaybackMode() },
            listState = queueListState,
        )
    }

    private fun readText(state: MutableState<String>): String = state.value

    // Tool sheet shown for the given page name; unknown pages show nothing.
    @Composable
    private fun pageSheets(
        expanded: Boolean,
        toolsState: State<MinimalTools>,
        presentationState: State<PlayerHostPresentation>,
        page: String,
    ) {
        // The quality sheet links to effects and lx. The lyrics sheet's trailing callback closes
        // the tools and opens the queue.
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
        safeTop: Float,
        safeBottom: Float,
        light: Boolean,
    ) {
        val surface = surfaces["mini"]
        val sleepMinutes = surface?.sleepPreferredMinutes ?: 30
        MiniSleepMenu(ui, safeTop, safeBottom, light, sleepMinutes, reducedMotion, { sleepMenuOpen = false })
    }

    private fun minimalPlayerEnabled(): Boolean = true

    /**
     * Pending handoffs are completed and shared resources are released first, even if the host
     * never attached. The rest runs only when a host view exists: it disposes the composition and
     * returns the WebView to its old index, clamped to the parent's child count.
     */
    fun destroy() {
        settingsHandoff?.complete()
        settingsHandoff = null
        handoffFooter = null
        settingsDrawHandoff?.complete()
        settingsDrawHandoff = null
        sleepMenuOpen = false
        sleepMenuAnchor = null
        minimalSleepAnchor = Rect.Zero
        routeFence.close()
        webSamplingLayer.close()
        graphics.close()
        chromeRemovalSerial.clear()
        minimalCoverArtwork.release()
        val view = host ?: return
        active = false
        navigationActionSerial += 1L
        clearStartupNavigation()
        stageExit.clear()
        surfaces.clear()
        liveChrome.clear()
        clocks.clear()
        pages.clear()
        retained.clear()
        presented = null
        panelHost.clear()
        NativeKeepScreenOn.reset()
        view.disposeComposition()
        (web.parent as? ViewGroup)?.removeView(web)
        (view.parent as? ViewGroup)?.removeView(view)
        parent?.addView(web, index.coerceAtMost(parent?.childCount ?: 0), params)
        host = null
        parent = null
    }
}
