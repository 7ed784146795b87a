package io.github.gartarix.tingyu.chrome

import android.os.SystemClock
import android.util.Log
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import io.github.gartarix.tingyu.NativeKeepScreenOn
import io.github.gartarix.tingyu.minimal.MinimalPlayerRuntime
import org.json.JSONObject

class ComposeChromeHost(private val web: WebView, private var listener: ChromeActionListener) {
    private var host: ComposeView? = null
    private var parent: ViewGroup? = null
    private var params: ViewGroup.LayoutParams? = null
    private var index = 0
    private var navigationActionSerial = 0L
    private val chromeRemovalSerial = mutableMapOf<String, Long>()
    private val minimal = MinimalPlayerRuntime(listener)
    private val minimalCommands = minimal.commands()
    private val graphics = GraphicsProbe(web.context)
    private val panelHost = TyPanelHost(
        context = web.context,
        commands = object : ChromeActionCommands {
            override fun minimal(action: String, value: JSONObject?): Boolean =
                minimalCommands.run(action, value)

            override fun closeQueue() {
                queueOpen = false
            }

            override fun openNativeTools(page: String) {
                toolsPage = page
            }

            override fun switchDestination(route: String) {
                listener.onAction("nav", "native-panel", "navigate", route)
            }

            override fun openExternal(url: String) {
                host?.let { view ->
                    val environment = TyAssetBridge.Environment(view.context)
                    NativeTyPanelKit.openPanel(view.context, environment, url)
                }
            }
        }
    )
    private val stageExit = NativeStageExit(web)
    private val frameOrder = ChromeFrameOrder()
    private val surfaces = mutableStateMapOf<String, ChromeSurface>()
    private val liveChrome = mutableStateMapOf<String, Boolean>()
    private val clocks = mutableStateMapOf<String, ChromeTimeline>()
    private val pages = mutableStateMapOf<String, NativePage>()
    private val cache = NativeShellCache(web)
    private val startupNavigation = PendingStartupNavigation(cache)
    private var updates = 0L

    fun panelUpdate(value: PreparedTyPanel, reply: (JSONObject) -> Unit) {
        val panel = value.panel
        // The host is attached lazily, and only for an enabled panel.
        if (panel.enabled && host == null) attach()
        val accepted = panelHost.update(panel)
        // An accepted, enabled sheet closes the queue and the native tools, so they never show
        // together.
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

    fun update(value: PreparedChromeSurface, reply: (JSONObject) -> Unit) {
        val surface = value.surface
        // Stale or out-of-order packets are refused before any state changes, and the caller is
        // told so.
        if (!frameOrder.accept(surface.id, surface.session, surface.generation, surface.revision)) {
            reply(status().put("accepted", false))
            return
        }
        if (surface.enabled && host == null) attach()
        // Read before liveChrome is written, so retiresSeed is true only on the first enabled
        // packet for this id.
        val wasLive = liveChrome[surface.id] == true
        surfaces[surface.id] = surface
        // Never reset to false here, so an id stays live once it has been enabled.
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
        // The timeline is anchored to elapsedRealtime, which keeps counting in deep sleep and
        // never jumps backwards.
        clocks[surface.id] = ChromeTimeline(surface.position, surface.duration, surface.playing, SystemClock.elapsedRealtime())
        updates += 1
        cache.commit(value.cache)
        reply(
            status()
                .put("session", surface.session)
                .put("accepted", true)
                .put("pendingNavigation", startupNavigation.selected != null)
        )
        if (surface.enabled && surface.id == "nav" && !surface.disabled) {
            NavigationTiming.mark("nav-live-surface-accepted")
            startupNavigation.take()?.let { target ->
                val actionSerial = navigationActionSerial
                web.post {
                    if (actionSerial == navigationActionSerial && active) {
                        val current = surfaces["nav"]
                        // Replay only if the nav surface that triggered it is still the current,
                        // enabled one. Otherwise the target is dropped, since
                        // clearStartupNavigation runs either way.
                        if (current?.session == surface.session && current?.enabled == true) {
                            NavigationTiming.mark("startup-navigation-replayed")
                            listener.onAction("nav", surface.session, "navigate", target)
                        }
                    }
                    clearStartupNavigation()
                }
            }
        }
    }

    fun clock(value: JSONObject) {
        val id = value.optString("id")
        val surface = surfaces[id] ?: return
        // Ticks from an older session or another track are ignored.
        if (surface.session != value.optString("session") || surface.trackKey != value.optString("trackKey")) return
        // A non-finite position drops the whole tick, while a negative one is clamped to 0.
        val position = value.optDouble("position", 0.0).let { if (it.isFinite()) it else return }
        clocks[id] = ChromeTimeline(position.coerceAtLeast(0.0), surface.duration, surface.playing, SystemClock.elapsedRealtime())
    }

    fun remove(id: String, session: String) {
        // Retire before the lookup, so the session is dropped from frame ordering even when no
        // matching surface is held.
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
            // Each removal gets a new serial per id, so a later remove() replaces an earlier
            // delayed one. suspend() clears the map, which turns every pending delayed removal
            // into a no-op.
            val serial = (chromeRemovalSerial[id] ?: 0L) + 1L
            chromeRemovalSerial[id] = serial
            // After 900 ms the removal goes ahead only if no stage transition is still running and
            // the same session still owns the slot.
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

    fun suspend() {
        // Invalidates every startup navigation replay that has been posted but not yet run.
        navigationActionSerial += 1
        chromeRemovalSerial.clear()
        clearStartupNavigation()
        active = false
        sleepMenuOpen = false
        stageExit.clear()
        NativeKeepScreenOn.setLyrics(false)
    }

    fun resume() {
        active = true
        minimal.refreshNow()
        Log.i("TingyuEntry", "activity-resume host=${host != null} pages=${pages.size} surfaces=${surfaces.size} updates=$updates")
    }

    private fun attach() {
        // This throws IllegalStateException if the WebView has not been added to a layout yet.
        val viewParent = web.parent as? ViewGroup ?: error("WebView has no parent")
        parent = viewParent
        params = web.layoutParams
        // The index is read before removal so the ComposeView takes the WebView's slot with its
        // layout params.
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
}
