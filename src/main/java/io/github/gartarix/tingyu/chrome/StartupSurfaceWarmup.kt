/*
 * Renders the minimal player surface and three native pages once, invisibly, at startup, then
 * reports completion, and supplies a navigation timing helper. StartupSurfaceWarmup builds page
 * models from a synthetic collection payload plus cached search and settings pages. It draws them,
 * with the player surface, inside a transparent box below its siblings. A one-shot effect waits
 * one frame, records a timing mark and calls onDone.
 */
package io.github.gartarix.tingyu.chrome

import android.util.Log
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.zIndex
import io.github.gartarix.tingyu.minimal.MinimalPlayerCommands
import io.github.gartarix.tingyu.minimal.MinimalPlayerRuntime
import io.github.gartarix.tingyu.minimal.MinimalQueue
import io.github.gartarix.tingyu.minimal.cover.CoverStackArtwork
import io.github.gartarix.tingyu.minimal.cover.CoverStackState
import org.json.JSONArray
import org.json.JSONObject

private const val CHROME_ENTRY_GRACE_MS = 900L

/**
 * Every phase goes to NavigationTiming. The logcat line, with a wall-clock millisecond stamp, is
 * built and written only when the TingyuNavigation tag is loggable at DEBUG.
 */
internal fun navigationTrace(phase: String) {
    NavigationTiming.mark(phase)
    if (Log.isLoggable("TingyuNavigation", Log.DEBUG)) {
        Log.d("TingyuNavigation", "$phase at=${System.currentTimeMillis()}")
    }
}

// Composes the native pages and the player surface invisibly once, so their first real appearance is fast.
@Composable
internal fun StartupSurfaceWarmup(
    cache: NativeShellCache,
    width: Float,
    height: Float,
    safeTop: Float,
    safeBottom: Float,
    minimal: MinimalPlayerRuntime,
    minimalCommands: MinimalPlayerCommands,
    queueState: MinimalQueue,
    coverStack: CoverStackState,
    coverArtwork: CoverStackArtwork,
    playerArtwork: PlayerArtworkAnchor,
    interfaceLight: Boolean,
    minimalEnabled: Boolean,
    onDone: () -> Unit,
) {
    // The list is rebuilt only when the size or insets change. Any exception from parsing or the
    // cache yields an empty list, so just the player surface is warmed. Width and height are
    // raised to at least 1 for the viewport and cached pages; a width of 0f becomes 1f.
    val warmupPages = remember(width, height, safeTop, safeBottom) { runCatching {
        // One section for each of the chips and rows layouts, plus a single track row with total
        // 1. This exercises those layout paths without real data.
        val collection = NativePage.parse(
            JSONObject()
                .put("id", "collection").put("session", "warmup")
                .put("generation", 0).put("revision", 0).put("enabled", true)
                .put("left", 0).put("top", 0).put("width", width).put("height", height)
                .put("viewportWidth", width.coerceAtLeast(1f)).put("safeTop", safeTop)
                .put("safeBottom", safeBottom).put(
                    "model",
                    JSONObject().put("key", "collection:warmup").put("title", "歌单")
                        .put("leading", "back").put("trailing", "menu").put("sections", JSONArray()
                            .put(JSONObject().put("id", "toolbar").put("layout", "chips").put("items", JSONArray()
                                .put(JSONObject().put("id", "back").put("title", "返回").put("action", "back"))))
                            .put(JSONObject().put("id", "intro").put("layout", "rows").put("items", JSONArray()
                                .put(JSONObject().put("id", "cover").put("title", "歌单"))))
                            .put(JSONObject().put("id", "controls").put("layout", "chips").put("items", JSONArray()
                                .put(JSONObject().put("id", "play").put("title", "播放全部").put("action", "playAll"))))
                            .put(JSONObject().put("id", "tracks").put("layout", "rows").put("total", 1).put("offset", 0)
                                .put("items", JSONArray().put(JSONObject().put("id", "0:warmup")
                                    .put("title", "预热").put("number", "01").put("duration", "03:00")))))
                )
        )
        // The cache call takes only safeTop, so safeBottom is applied through copy.
        listOf(
            collection,
            cache.page("search", width.coerceAtLeast(1f), height.coerceAtLeast(1f), safeTop).copy(safeBottom = safeBottom),
            cache.page("settings", width.coerceAtLeast(1f), height.coerceAtLeast(1f), safeTop).copy(safeBottom = safeBottom),
        )
    }.getOrDefault(emptyList()) }
    // Keyed on Unit, this runs once and does not restart when the size changes. withFrameNanos
    // suspends until the next frame, so onDone follows a composed frame.
    LaunchedEffect(Unit) {
        withFrameNanos {}; NavigationTiming.mark("native-surface-warmup-done"); onDone()
    }
    // Alpha 0 hides the drawing, but composition and layout still run. zIndex -10 places the box
    // beneath its siblings.
    Box(Modifier.fillMaxSize().zIndex(-10f).graphicsLayer { alpha = 0f }, contentAlignment = Alignment.TopStart) {
        // The player surface appears only when minimalEnabled is set. It gets the same artwork
        // anchor as the caller, and its layout coordinates are passed to playerArtwork.canvas.
        if (minimalEnabled) CompositionLocalProvider(LocalPlayerArtworkAnchor provides playerArtwork) {
            MinimalPlayerSurface(
                minimal, minimalCommands, queueState, {},
                coverStack = coverStack, coverArtwork = coverArtwork,
                modifier = Modifier.fillMaxSize()
                    .onGloballyPositioned { playerArtwork.canvas(it) }, light = interfaceLight,
                safeTop = safeTop, safeBottom = safeBottom, onCollapse = {}, onOpenStage = {},
            )
        }
        // key ties each page's composition state to its page key rather than its list position.
        // The action callback ignores every action.
        warmupPages.forEach { key(it.key) { NativePageView(it, Modifier.fillMaxSize()) { _, _, _ -> } } }
    }
}
