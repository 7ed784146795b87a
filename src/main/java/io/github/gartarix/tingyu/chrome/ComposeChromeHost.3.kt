package io.github.gartarix.tingyu.chrome

import android.app.Activity
import android.os.SystemClock
import android.util.Log
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ComposeView
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// This file shows part 3 of the ComposeChromeHost class. It covers how a shell
// commit is applied, the active and focused state, window focus handling, and the
// page update and removal paths. The members below are declared in the other parts.
//
//   fun minimalDiagnostics(): JSONObject
//   private var sleepMenuOpen: Boolean
//   private var supportSheet: String?
//   private val queueOpen: Boolean
//   fun closeNativeQueue()
//   val toolsPage: String
//   private var toolsRoute: String
//   private var minimalLastPage: Int
//   private var minimalCurrentPage: Int
//   var minimalSessionToken: Int
//   private var minimalLyricsKeepOnEnabled: Boolean
//   fun closeNativeTools()
//   var presented: NativePage?
//   private var reducedMotion: Boolean
//   private fun recordMotion(key: String)
//   private fun resolvePage()
//   var destination: String
//   private var settingsRootRequested: Boolean
//   var webOverlay: Boolean
//   private var selectedTab: Int
//   private var collectionDetail: Boolean
//   private var browsingFooter: NativeFooterRoute
//   private var settingsFromStage: Boolean
//   private var settingsHandoff: StageSettingsHandoff?
//   private var settingsDrawHandoff: StageSettingsHandoff?
//   private var handoffFooter: ChromeSurface?
//   private var settingsHandoffFailed: Boolean
//   private var playerPresentation: String
//   private var stageVisible: Boolean
//   private var returningFromSettings: Boolean
//   var minimalResumePending: Boolean
//   var minimalCoverHold: Boolean
//   private var minimalCollapseCommitted: Boolean
//   private var pendingStageEntry: Boolean
//   var lastHomeReject: String?
//   private var firstHomeFrame: Boolean
//   private fun syncWebBackground()
//   private fun attach()
//   private fun minimalPlayerEnabled(): Boolean
internal class ComposeChromeHost(
    activity: ComponentActivity,
    container: FrameLayout,
    private val web: WebView,
) {
    private var active by mutableStateOf(true)
    private var focused by mutableStateOf(true)

    private var host: ComposeView? = null
    private var pageListener: NativePageActionListener? = null
    private var pageTarget = ""
    private var entryKey = ""
    private var updates = 0L
    private var bootTintSettled = false
    private var navigation = ""
    private var stageEntryRequest = 0L
    private val frameOrder = ChromeFrameOrder()
    private val cache = NativeShellCache(container.context.applicationContext, web)
    private val surfaces = mutableStateMapOf<String, ChromeSurface>()
    private val pages = mutableStateMapOf<String, NativePage>()
    private val pageNavigations = mutableMapOf<String, String>()
    private val panelHost = TyPanelHost(activity)
    /**
     * Shares the same `pages` map, so retention updates and direct writes affect one store.
     */
    private val retained = NativePageRetention(pages)
    private val stageExit = NativeStageExit(
        container, web, activity.applicationContext, ::resolvePage,
    )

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
        browsingFooter = browsingFooter.follow(
            nextDestination,
            value.optBoolean("collectionDetail"),
            value.optString("pageTarget"),
        )
        // `destination` still holds the previous route until it is reassigned further down, so
        // these comparisons and the Stage check below must stay above that assignment.
        if (nextDestination != destination) {
            minimalCollapseCommitted = stageExit.active && stageExit.minimal && stageExit.completed &&
                nextDestination != "stage"
        }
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
        // Throws IllegalArgumentException for any route outside these six, with "home" used when
        // "route" is missing. By this point browsingFooter, settingsFromStage and the stage exit
        // state have already been updated for the new route.
        require(
            nextDestination in setOf(
                "home", "collection", "search", "settings", "stage", "web",
            )
        )
        // Computed before pageTarget, entryKey and selectedTab are overwritten, so it compares the
        // incoming values against the previous commit.
        val changed = nextDestination != destination ||
            value.optString("pageTarget") != pageTarget ||
            value.optString("entryKey") != entryKey ||
            value.optInt("selectedTab").coerceIn(0, 1) != selectedTab
        // Anything other than "minimal", including a missing key, is treated as "stage".
        val nextPlayerPresentation = if (value.optString("playerPresentation") == "minimal") {
            "minimal"
        } else {
            "stage"
        }
        if (nextPlayerPresentation != playerPresentation) {
            sleepMenuOpen = false
        }
        playerPresentation = nextPlayerPresentation
        stageVisible = shellStageVisible(value)
        // Entering Stage from Settings keeps the Minimal page unless the shell names one. The
        // session token only advances when the page actually moves back to the cover (0).
        if (nextDestination == "stage" && previousDestination != "stage" && previousDestination != "settings") {
            // Entering Stage from outside Stage/Settings resets Minimal to the cover page.
            if (minimalCurrentPage != 0) minimalSessionToken += 1
            minimalLastPage = 0
            minimalCurrentPage = 0
        } else if (nextDestination == "stage" && previousDestination == "settings" && value.has("minimalPage")) {
            // "lyrics" maps to page 1; any other value maps to the cover, 0.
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
            // If neither branch matches, the existing cover hold is left as it was.
            minimalCoverHold = false
        }
        // Tools opened on Stage are closed when the route leaves Stage or a web overlay appears.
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
        if (changed && panelHost.panel != null) panelHost.dismissFromHost()
        if (changed && supportSheet != null) {
            supportSheet = null
        }
        // Runs after destination and webOverlay are updated, so the background follows the new
        // route.
        syncWebBackground()
        pageTarget = value.optString("pageTarget")
        entryKey = value.optString("entryKey")
        reducedMotion = value.optBoolean("reducedMotion")
        navigation = value.optString("navigation")
        collectionDetail = value.optBoolean("collectionDetail")
        if (changed || webOverlay) sleepMenuOpen = false
        // resolvePage also runs when no page is presented, even if the route is unchanged.
        if (changed || presented == null) resolvePage()
        settingsTrace("route-commit", "route" to destination,
            "navigation" to navigation, "key" to presented?.key,
            "session" to presented?.session)
        // Ask Settings to refresh unless the presented page already matches this navigation.
        if (destination == "settings" && (presented?.let {
                pageNavigations[it.id] != navigation ||
                    pages[it.id]?.session != it.session
            } != false)) {
            pageListener?.onAction("settings", presented?.session.orEmpty(),
                presented?.key.orEmpty(), "__refresh", "route-commit", 0.0)
        }
        if (destination != "home") firstHomeFrame = false
    }

    fun windowFocusChanged(value: Boolean) {
        focused = value
        // `focused` is Compose state; the invalidate forces the host view to redraw as well.
        host?.invalidate()
    }

    /**
     * Back goes to the web side unless the shell is idle on Home, tab 0, with no overlay, stage
     * exit or pending stage entry.
     */
    fun requiresWebBack(): Boolean {
        if (pendingStageEntry ||
            destination != "home" || selectedTab != 0 || webOverlay ||
            stageExit.active
        ) return true
        return false
    }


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

    @Throws(JSONException::class)
    fun pageUpdate(
        value: PreparedNativePage,
        reply: (JSONObject) -> Unit,
    ) {
        val started = SystemClock.elapsedRealtime()
        val page = value.page
        val key = "page:${page.id}"
        // Out-of-order frames are rejected before any state is touched. The reply still carries
        // the full status.
        if (!frameOrder.accept(key, page.session, page.generation, page.revision)) {
            reply(status().put("accepted", false).put("reason", "frame-order"))
            return
        }
        // The Compose host is attached lazily, on the first enabled page.
        if (page.enabled && host == null) attach()
        val exitHandoff = settingsHandoff
        // Handoff path: the page, its navigation, the cache and the shell are all written inside
        // one mutable snapshot, so Compose readers see them change together. If commitShell throws
        // inside it, nothing is applied.
        if (exitHandoff?.accepts(page, value.navigation) == true) {
            val snapshot = Snapshot.takeMutableSnapshot()
            try {
                snapshot.enter {
                    retained.update(page)
                    pages[page.id] = page
                    pageNavigations[page.id] = value.navigation
                    // Commit the cache in the same snapshot as the page and shell.
                    cache.commit(value.cache)
                    // Clearing the pending handoff means `accepts` can succeed at most once per
                    // handoff. The draw handoff keeps it for rendering.
                    settingsHandoff = null
                    handoffFooter = null
                    settingsDrawHandoff = exitHandoff
                    commitShell(exitHandoff.shell)
                    // Assigned after commitShell, so any page chosen by its resolvePage call is
                    // replaced by the handoff page.
                    presented = page
                }
                // `check()` throws if the snapshot apply fails; `dispose` still runs in `finally`.
                snapshot.apply().check()
            } finally {
                snapshot.dispose()
            }
            navigationTrace("page-native-commit:${page.id}")
            recordMotion(page.key)
            // The boot tint is settled once, by whichever path commits a page first.
            if (!bootTintSettled) {
                bootTintSettled = true
                BootSurfaceTint.settle(web.context as? Activity)
            }
            settingsTrace("stage-settings-handoff", "key" to page.key,
                "navigation" to value.navigation)
            NavigationTiming.mark("page-ui-commit", SystemClock.elapsedRealtime() - started)
            reply(
                status().put("accepted", true).put("session", page.session)
                    .put("reason", ""),
            )
            return
        }
        val routeAccepted = retained.updateForRoute(
            page, destination, selectedTab, pageTarget,
            value.navigation, navigation,
        )
        if (routeAccepted) {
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
            // Same precedence as `reason` below: a navigation mismatch is reported before a
            // disabled packet. Keep both in step.
            lastHomeReject = when {
                value.navigation != navigation ->
                    "nav-mm(${value.navigation}≠$navigation)"
                !page.enabled -> "disabled"
                else -> "route-mm(dest=$destination)"
            }
            Log.i("TingyuEntry",
                "home-reject $lastHomeReject key=${page.key} vp=${page.viewport}")
        }
        // The cache is committed only for accepted pages, after the page itself is stored.
        if (routeAccepted) cache.commit(value.cache)
        val reason = when {
            routeAccepted -> ""
            value.navigation != navigation -> "navigation-mismatch"
            !page.enabled -> "disabled-packet"
            else -> "route-target-mismatch"
        }
        settingsTrace("page-update", "route" to destination,
            "session" to page.session, "key" to page.key,
            "navigation" to value.navigation, "reason" to reason)
        NavigationTiming.mark("page-ui-commit", SystemClock.elapsedRealtime() - started)
        reply(
            status().put("accepted", routeAccepted).put("session", page.session)
                .put("reason", reason),
        )
    }

    fun pageRemove(id: String, session: String) {
        // The frame order is retired for this session even if no page is stored.
        frameOrder.retire("page:$id", session)
        val previous = pages[id]
        // Only removed when the session matches, so a late removal for an older session leaves a
        // newer page in place.
        if (previous?.session == session) {
            pages.remove(id)
            pageNavigations.remove(id)
        }
    }

}
