package io.github.gartarix.tingyu.chrome

import android.util.Log
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.ComposeView
import io.github.gartarix.tingyu.MainActivity
import io.github.gartarix.tingyu.minimal.BridgeMinimalCommands
import io.github.gartarix.tingyu.minimal.BridgeToolActions
import io.github.gartarix.tingyu.minimal.MinimalCommandSender
import io.github.gartarix.tingyu.minimal.MinimalPlayerRuntime
import io.github.gartarix.tingyu.minimal.cover.CoverStackArtwork
import io.github.gartarix.tingyu.minimal.cover.CoverStackState
import org.json.JSONObject

class ComposeChromeHost(
    private val web: WebView,
    var listener: ChromeActionListener,
) {
    // 品牌启动状态由 MainActivity 持有；宿主不是 MainActivity 时自建一份。
    private val brandLaunch = (web.context as? MainActivity)?.brandLaunch ?: BrandLaunchState()
    // 外观状态：setAppearance 写入后即时换肤。
    private var appearanceStyle by mutableStateOf(InterfaceAppearance.style(web.context))

    private var appearanceMode by mutableStateOf(InterfaceAppearance.mode(web.context))
    private val minimal = MinimalPlayerRuntime.get(web.context)
    /**
     * Commands through this sender are dropped, returning false, while the runtime has no session,
     * so nothing is sent under an empty id.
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
     * Unlike minimalCommands, this sender always forwards and returns true, even with an empty
     * session, and its liveness follows the host's active flag rather than the bridge.
     */
    private val queueCommands = BridgeMinimalCommands(
        MinimalCommandSender { action, value ->
            listener.onAction("minimal", minimal.session(), action, value)
            // The value is logged truncated by toInt(), and only the first 8 characters of the
            // session are logged.
            Log.i("TingyuQueue", "send $action=${value.toInt()} bridgeLive=${minimal.bridgeLive()} session=${minimal.session().take(8)}")
            true
        },
        { active },
    )

    /**
     * Runs after the properties above and before those below, so minimal is ready but graphics and
     * state maps are not yet initialized.
     */
    init {
        minimal.start()
        if (!minimalPlayerEnabled()) {
            Log.w("TingyuMinimal", "COMPOSE_MINIMAL_PLAYER=false — 极简页停在 WebView（回滚开关 TINGYU_COMPOSE_MINIMAL）")
        }
    }

    private val graphics = GraphicsProbe(web)
    private val webSamplingLayer = WebSamplingLayer(web)
    private var graphicsMarker: (() -> Unit)? = null

    fun setGraphicsMarkerListener(listener: () -> Unit) {
        graphicsMarker = listener
    }

    fun graphicsSnapshot(): JSONObject =
        graphics.snapshot(destination, webOverlay)

    fun graphicsConfigure(mode: String): Boolean =
        graphics.configure(mode)

    private val surfaces = mutableStateMapOf<String, ChromeSurface>()
    private val liveChrome = mutableStateMapOf<String, Boolean>()
    private val clocks = mutableStateMapOf<String, ChromeTimeline>()

    private val pages = mutableStateMapOf<String, NativePage>()
    private val pageNavigations: MutableMap<String, String> = LinkedHashMap()
    var pageListener: NativePageActionListener? = null

    private var sleepMenuOpen by mutableStateOf(false)
    private var minimalSleepAnchor = Rect.Zero
    private var sleepMenuAnchor by mutableStateOf<Rect?>(null) // 睡眠菜单对齐的位置；锚点没有有效尺寸时为 null
    fun openSleepTimer(): Boolean = openSleepTimer(null)
    /**
     * Opens only for an active, focused host with no WebView overlay, stage exit or pending stage
     * entry, and with an attached view. Otherwise it returns false and leaves state untouched.
     */
    private fun openSleepTimer(anchor: Rect?): Boolean {
        if (!active || !focused || webOverlay ||
            stageExit.active || pendingStageEntry
        ) return false
        val view = host
        if (view == null || !view.isAttachedToWindow) return false
        // An anchor with zero or negative width or height is dropped, so Rect(10, 20, 10, 50),
        // with width 0, gives a null anchor.
        sleepMenuAnchor = anchor?.takeIf {
            it.right - it.left > 0f && it.bottom - it.top > 0f
        }
        sleepMenuOpen = true
        return true
    }

    private var supportSheet by mutableStateOf<String?>(null)
    private var supportCopyJson by mutableStateOf<String?>(null)
    private val panelHost = TyPanelHost()
    var panelListener: NativePanelActionListener? = null
        set(value) {
            field = value
            panelHost.setOnAction(if (value != null) {
                { id, session, key, action, text, amount -> value.onAction(id, session, key, action, text, amount.toDouble()) }
            } else null)
            panelHost.setOnDismiss(if (value != null) {
                { id, session, key -> value.onAction(id, session, key, "dismiss", "", 0.0) }
            } else null)
        }
    private val cache = NativeShellCache(web.context)
    private val retained = NativePageRetention()
    private val routeMotion = NativeRouteMotion()
    private val startupNavigation = PendingStartupNavigation()
    private var startupSelected by mutableStateOf<Int?>(null)
    private val stageExit = NativeStageExit()
    private val minimalCoverStack = CoverStackState()
    private val minimalCoverArtwork = CoverStackArtwork(web.context)
    private var queueOpen by mutableStateOf(false)
    private val queueListState = LazyListState()
    private var toolsPage by mutableStateOf("")
    private var toolsRoute by mutableStateOf("stage")
    private var minimalLastPage by mutableIntStateOf(0)
    private var minimalCurrentPage by mutableIntStateOf(0)
    private var minimalSessionToken by mutableIntStateOf(0)
    private var minimalLyricsKeepOnEnabled by mutableStateOf(false)
    /**
     * Same guard as minimalCommands: returns false and sends nothing while the session is empty.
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

    private var presented by mutableStateOf<ChromePresentation?>(null)
    private var pageTarget = ""
    private var entryKey = ""
    private var navigation = ""
    private var backwards by mutableStateOf(false)
    private var reducedMotion by mutableStateOf(false)
    private var motionKey = ""

    private var startupToast: Toast? = null

    private var parent: ViewGroup? = null
    private var host: ComposeView? = null
    private var params: ViewGroup.LayoutParams? = null
    private var index = 0
    private var stageEntryRequest = 0L

    private var updates = 0L
    private var navigationActionSerial = 0L
    private var lastFrameAccept: Boolean? = null
    private var bootTintSettled = false
    private var webStageBackground: Boolean? = null

    private var stageLayout = JSONObject()
    var stageLayoutListener: ((JSONObject) -> Unit)? = null

    private var nativeTop by mutableFloatStateOf(-1f)
    private var nativeBottom by mutableFloatStateOf(-1f)
    private var nativeIme by mutableFloatStateOf(-1f)

    private var imeAnimating by mutableStateOf(false)
    internal var destination by mutableStateOf("home")
    private var settingsRootRequested by mutableStateOf(false)

    // WebView 弹层打开时为 true，此时极简页让位给 WebView。
    internal var webOverlay by mutableStateOf(false)
    private var selectedTab by mutableIntStateOf(0)

    private var collectionDetail by mutableStateOf(false)
    private var browsingFooter by mutableStateOf(NativeFooterRoute())

    private var settingsFromStage by mutableStateOf(false)

    private val routeFence = NativeRouteFence()

    private var settingsHandoff by mutableStateOf<NativeSettingsHandoff?>(null)

    private var settingsDrawHandoff by mutableStateOf<NativeSettingsHandoff?>(null)

    private var handoffFooter by mutableStateOf<NativeSettingsFooterHandoff?>(null)
    private var settingsHandoffFailed by mutableStateOf(false)

    private var playerPresentation by mutableStateOf("stage")
    private var stageVisible by mutableStateOf(true)
    private var returningFromSettings by mutableStateOf(false)
    private var minimalResumePending by mutableStateOf(false)
    private var minimalCoverHold by mutableStateOf(false)

    private var minimalCollapseCommitted by mutableStateOf(false)
    private var pendingStageEntry by mutableStateOf(false)
    private var lastHomeReject by mutableStateOf("")

    private var firstHomeFrame by mutableStateOf(true)

    private val frameOrder = ChromeFrameOrder()

    private var active by mutableStateOf(true)
    private var focused by mutableStateOf(true)
    private val savedPageKeys = LinkedHashSet<String>()
    private val chromeRemovalSerial: MutableMap<String, Long> = LinkedHashMap()

    /**
     * Returns the held object itself, so changes made by a caller also change this host's
     * snapshot.
     */
    fun stageLayoutSnapshot(): JSONObject = stageLayout

    fun minimalQueue(value: JSONObject): Boolean = minimal.onQueueSnapshot(value)
    fun minimalQueueCurrent(value: JSONObject) = minimal.onQueueCurrent(value)
    fun minimalTools(value: JSONObject): Boolean = minimal.onToolsSnapshot(value)

    /**
     * Only pages 1 to 4 map to a tools page; any other number is ignored.
     */
    fun openNativeTools(page: Int) {
        when (page) {
            1 -> openNativeTools("quality")
            2 -> openNativeTools("effects")
            3 -> openNativeTools("lyrics")
            4 -> openNativeTools("lx")
        }
    }

    fun minimalFrame(value: JSONObject): Boolean {
        minimal.onBridgeFrame(value)
        val enabled = minimalPlayerEnabled()
        val accept = enabled && !webOverlay
        // Logs only when the decision changes, not on every bridge frame.
        if (accept != lastFrameAccept) {
            lastFrameAccept = accept
            Log.i("TingyuMinimal", (if (accept) "accept: Compose 绘制极简页"
            else if (!enabled) "reject: COMPOSE_MINIMAL_PLAYER=false → WebView 极简页"
            else "reject: WebView 弹层打开 → 暂时让位") + " at=${System.currentTimeMillis()}")
        }
        // False whenever the feature is off or a WebView overlay is open, even though the runtime
        // has already taken the frame.
        return accept // true：极简页由 Compose 绘制
    }

    /**
     * These two keys are added last, so they replace any entries of the same name in the runtime
     * diagnostics.
     */
    fun minimalDiagnostics(): JSONObject = minimal.diagnostics()
        .put("enabled", minimalPlayerEnabled())
        .put("bound", minimal.bridgeLive())

    fun minimalRelease(session: String) = minimal.releaseSession(session)

    /**
     * The mode is stored as given, but the style is read back after saving, so it reflects what
     * InterfaceAppearance.style returns rather than the raw argument.
     */
    fun setAppearance(mode: String, style: String) {
        InterfaceAppearance.save(web.context, mode, style)
        appearanceMode = mode
        appearanceStyle = InterfaceAppearance.style(web.context)
    }
}
