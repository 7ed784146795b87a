/*
 * Renders the native full-screen player and connects its cover stack, pager, frame clock and
 * transport controls. A CoverSkipController wraps the stack and reads the latest commands through
 * a lambda, so swipes and the transport's skip buttons drive the same transaction. The cover
 * window derived from the track and queue is pushed into that controller, and an active
 * transaction that stays open too long is expired by request id. Two frame loops run alongside:
 * one steps the stack's tweens and springs, the other advances the shared clock that the cover,
 * lyrics and transport read. Whether the more menu is open is held locally.
 */
package io.github.gartarix.tingyu.minimal.ui

import android.os.SystemClock
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import io.github.gartarix.tingyu.chrome.LocalLiquidReduced
import io.github.gartarix.tingyu.minimal.MinimalArtwork
import io.github.gartarix.tingyu.minimal.MinimalPalette
import io.github.gartarix.tingyu.minimal.MinimalPlayerCommands
import io.github.gartarix.tingyu.minimal.MinimalPlayerState
import io.github.gartarix.tingyu.minimal.MinimalQueue
import io.github.gartarix.tingyu.minimal.cover.CoverSkipController
import io.github.gartarix.tingyu.minimal.cover.CoverStackArtwork
import io.github.gartarix.tingyu.minimal.cover.CoverStackState
import io.github.gartarix.tingyu.minimal.cover.DragDirection
import io.github.gartarix.tingyu.minimal.cover.resolveCoverWindow
import io.github.gartarix.tingyu.minimal.paletteOf
import io.github.gartarix.tingyu.playback.NativePlaylist
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * How long an active skip transaction may wait for confirmation before the controller expires it.
 */
private const val SKIP_CONFIRM_TIMEOUT_MS = 8_000L

/**
 * MoreMenu looks up each glyph's label here with getValue, so every MenuGlyph entry it lists needs
 * a label in this map.
 */
private val MENU_LABELS = mapOf(
    MenuGlyph.AudioLines to "音质", MenuGlyph.Sliders to "音效", MenuGlyph.Captions to "歌词",
    MenuGlyph.Queue to "播放队列", MenuGlyph.Tune to "播放设置",
)

/**
 * Picks the ink set by theme and is remembered per `light` value, so it is built once for each
 * theme.
 */
private fun inkFor(light: Boolean): MinimalInk =
    if (light) MinimalInk(Color(0xFF16191C), Color.Black, Color(0x99000000), Color(0x1F000000), Color(0xFF16191C), Color(0x24000000), Color(0x14000000))
    else MinimalInk(Color(0xFFF2F4F5), Color.White, Color(0xA3FFFFFF), Color(0x2EFFFFFF), Color.White, Color(0x29FFFFFF), Color(0x47000000))

/**
 * Used only when the state carries no palette and the artwork gives no colors to derive one from.
 */
private fun fallbackPalette(light: Boolean): MinimalPalette =
    if (light) MinimalPalette(0xFFE9ECEE.toInt(), 0xFFD5DEE3.toInt(), 0xFFDDD8E2.toInt(), 0xFFA9B8C2.toInt(), 0xFF2E8A74.toInt(), 0xFF2E8A74.toInt(), false)
    else MinimalPalette(0xFF101316.toInt(), 0xFF243038.toInt(), 0xFF2B2633.toInt(), 0xFF6F8796.toInt(), 0xFF6DBDAD.toInt(), 0xFF6DBDAD.toInt(), false)

/**
 * The full-screen native player: ambience behind, a two-page pager (0 = cover stack, 1 = lyrics)
 * and the transport below. Cover swipes and the transport's previous/next run through one
 * [CoverSkipController]; without a host stack and cover cache the screen keeps its own and
 * releases the cache when it leaves. Under a detour the clock and the ambience stand still.
 */
@Composable
fun MinimalPlayerScreen(
    state: MinimalPlayerState,
    artwork: MinimalArtwork,
    commands: MinimalPlayerCommands,
    queue: MinimalQueue,
    onOpenQueue: () -> Unit,
    onOpenTools: (String) -> Unit,
    onOpenSleep: (() -> Unit)?,
    sleepActive: Boolean,
    sleepLabel: String,
    onSleepAnchor: ((Rect) -> Unit)?,
    initialPage: Int,
    resetToken: Int,
    coverStack: CoverStackState?,
    coverArtwork: CoverStackArtwork?,
    onPageChanged: (Int) -> Unit,
    light: Boolean,
    safeTop: Float,
    safeBottom: Float,
    underDetour: Boolean,
    onCollapse: () -> Unit,
    onOpenStage: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val reduced = LocalLiquidReduced.current
    // Keyed on the host's instances, so a new host stack or cache replaces the local one; when the
    // host passes null, the screen keeps its own instance across recompositions.
    val stack = remember(coverStack) { coverStack ?: CoverStackState() }
    val covers = remember(coverArtwork) { coverArtwork ?: CoverStackArtwork(context) }
    DisposableEffect(covers) { CoverReleaseOnDispose(coverArtwork, covers) }
    // Assigned on every recomposition, so the stack follows the reduced-motion setting as soon as
    // it changes.
    stack.motionEnabled = !reduced

    // The controller is created once per stack and cache, so it reads commands through this
    // updated state and sees the latest instance instead of the one captured when it was created.
    val liveCommands by rememberUpdatedState(commands)
    val controller = remember(stack, covers) { CoverSkipController(stack, { liveCommands }, covers::prime) }
    val track = state.playback.track
    // Recomputed only when the track or queue changes; NativePlaylist is read at that moment, so a
    // playlist change alone does not rebuild the window.
    val window = remember(track, queue) { resolveCoverWindow(track, NativePlaylist.get(), queue) }
    LaunchedEffect(controller, window) { controller.sync(window) }
    val tx = controller.transaction
    // Keyed on both the id and the active flag, so a new request or a finished transaction cancels
    // the pending delay. Expiry therefore fires only after the same request has stayed active for
    // the full timeout, and it names that request so a newer one is left alone.
    LaunchedEffect(tx.requestId, tx.active) {
        if (!tx.active) return@LaunchedEffect
        delay(SKIP_CONFIRM_TIMEOUT_MS)
        controller.expire(tx.requestId)
    }
    // Tweens and springs of the stack advance once per frame while it moves.
    LaunchedEffect(stack, stack.animating) {
        // No previous frame time exists on the first pass, so the first step uses a nominal 16 ms.
        // After that the gap in nanoseconds becomes milliseconds, for example 16_666_667 ns gives
        // 16.67f. The loop stops once animating turns false, and the effect starts again when that
        // key flips back to true.
        var last = 0L
        while (stack.animating) {
            withFrameNanos { now ->
                stack.step(if (last == 0L) 16f else (now - last) / 1_000_000f)
                last = now
            }
        }
    }

    // A paused track's position does not move, so the clock ticks only while it plays.
    val clock = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    val ticking = !underDetour && state.playback.playing
    LaunchedEffect(ticking) {
        // Sets the clock once whenever ticking changes, so a paused or detoured screen still holds
        // a current time, and then refreshes it on every frame only while ticking.
        clock.longValue = SystemClock.elapsedRealtime()
        while (ticking) withFrameNanos { clock.longValue = SystemClock.elapsedRealtime() }
    }

    val derived = remember(artwork.colors, light) { artwork.colors?.let { paletteOf(it, light) } }
    // Priority order: the state's own palette first, then one derived from the artwork's colors,
    // then the theme fallback.
    val palette = state.palette ?: derived ?: fallbackPalette(light)
    val ink = remember(light) { inkFor(light) }

    // Always two pages, and the starting page is clamped into 0..1.
    val pager = rememberPagerState(initialPage.coerceIn(0, 1)) { 2 }
    val scope = rememberCoroutineScope()
    // A new resetToken scrolls the pager back to the requested starting page.
    LaunchedEffect(resetToken) { if (pager.currentPage != initialPage) pager.scrollToPage(initialPage.coerceIn(0, 1)) }
    val pageChanged by rememberUpdatedState(onPageChanged)
    LaunchedEffect(pager) {
        // Repeated values of currentPage are dropped, so the callback fires once per actual page
        // change, and it goes through the updated state so it always reaches the current callback.
        snapshotFlow { pager.currentPage }.distinctUntilChanged().collect(PageChangeCollector { pageChanged(it) })
    }

    // Runs the gesture protocol without a drag: check, lock unblocked, then commit with zero
    // velocity. A refused commit is followed by a cancel so the stack springs back. The result
    // tells whether the skip went through.
    fun skip(direction: DragDirection): Boolean {
        if (!controller.canGo(direction)) return false
        controller.onGestureLocked(direction, false)
        if (controller.onGestureCommit(direction, 0f, 0f)) return true
        controller.onGestureCancel()
        return false
    }

    var menuOpen by remember { mutableStateOf(false) }
    Box(modifier.fillMaxSize()) {
        // The five palette entries become the ambience's color list in this fixed order.
        MinimalAmbience(
            listOf(palette.base, palette.fieldPrimary, palette.fieldSecondary, palette.bloom, palette.accent).map { Color(it) },
            light,
            paused = !state.playback.playing || underDetour,
            still = underDetour || reduced,
        )
        Column(Modifier.fillMaxSize().padding(top = safeTop.dp, bottom = safeBottom.dp)) {
            TopBar(state, ink, pager.currentPage, onCollapse, onOpenStage) { commands.like() }
            if (state.controls.diag) {
                Text(rememberFrameProbeText(), Modifier.padding(horizontal = 26.dp), color = ink.mutedAlpha(80), fontSize = 10.sp)
            }
            // beyondViewportPageCount = 1 keeps the other page composed while this one is shown.
            HorizontalPager(pager, Modifier.fillMaxWidth().weight(1f), beyondViewportPageCount = 1) { page ->
                val active = pager.currentPage == page && !underDetour
                if (page == 0) {
                    MinimalCoverPage(
                        state = state, artwork = artwork, palette = palette, ink = ink, light = light,
                        clock = clock, active = active, still = underDetour || reduced,
                        stack = stack, covers = covers, skipTransaction = tx,
                        onOpenLyrics = { scope.launch { pager.scrollToPageOne() } },
                        onAudioTools = { onOpenTools("quality") },
                        onOpenArtist = { commands.openArtist(it) },
                        coverGesture = Modifier.coverStackDrag(stack, controller),
                    )
                } else {
                    MinimalLyricsPage(
                        state, artwork, palette, ink, clock, active, pager.isScrollInProgress,
                        onSeek = { commands.seekTo(it) },
                    )
                }
            }
            MinimalTransport(
                state.playback, state.controls, clock, ink, Color(palette.accent), commands, light,
                onOpenSleep, sleepActive, sleepLabel, onSleepAnchor,
                onOpenMore = { menuOpen = !menuOpen },
                moreMenu = if (!menuOpen) ComposableSingletonsMinimalPlayerScreenKt.emptyMoreMenu else {
                    { MoreMenu(ink, light, { menuOpen = false }) { glyph ->
                        menuOpen = false
                        // Three glyphs open a tools sheet by key ("quality", "effects", "lyrics");
                        // Queue opens the queue, and Tune goes to the player commands.
                        when (glyph) {
                            MenuGlyph.AudioLines -> onOpenTools("quality")
                            MenuGlyph.Sliders -> onOpenTools("effects")
                            MenuGlyph.Captions -> onOpenTools("lyrics")
                            MenuGlyph.Queue -> onOpenQueue()
                            MenuGlyph.Tune -> commands.openPlaybackSettings()
                        }
                    } }
                },
                onPrevious = { skip(DragDirection.PREV) },
                onNext = { skip(DragDirection.NEXT) },
            )
        }
    }
}

@Composable
private fun TopBar(state: MinimalPlayerState, ink: MinimalInk, page: Int, onCollapse: () -> Unit, onOpenStage: () -> Unit, onLike: () -> Unit) {
    Row(Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        TransportButton("收起", true, ink, 44.dp, onCollapse) {
            Canvas(Modifier.size(20.dp)) {
                // Both icons are drawn on a 20-unit grid scaled by u, so the strokes fit whatever
                // square the Canvas gets.
                val u = size.minDimension / 20f
                drawLine(ink.ink, Offset(4f * u, 7.5f * u), Offset(10f * u, 13.5f * u), 2f * u, StrokeCap.Round)
                drawLine(ink.ink, Offset(10f * u, 13.5f * u), Offset(16f * u, 7.5f * u), 2f * u, StrokeCap.Round)
            }
        }
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.Center) {
            repeat(2) { i ->
                Box(Modifier.padding(horizontal = 3.dp).size(if (i == page) 7.dp else 5.dp).background(ink.inkAlpha(if (i == page) 80 else 30), CircleShape))
            }
        }
        // The label follows the liked state, and the button is disabled while liking is disabled.
        TransportButton(if (state.controls.liked) "取消喜欢" else "喜欢", !state.controls.likeDisabled, ink, 44.dp, onLike) {
            Text(if (state.controls.liked) "♥" else "♡", color = ink.ink, fontSize = 20.sp)
        }
        TransportButton("完整播放页", true, ink, 44.dp, onOpenStage) {
            Canvas(Modifier.size(20.dp)) {
                val u = size.minDimension / 20f
                drawLine(ink.ink, Offset(11f * u, 4f * u), Offset(16f * u, 4f * u), 2f * u, StrokeCap.Round)
                drawLine(ink.ink, Offset(16f * u, 4f * u), Offset(16f * u, 9f * u), 2f * u, StrokeCap.Round)
                drawLine(ink.ink, Offset(9f * u, 16f * u), Offset(4f * u, 16f * u), 2f * u, StrokeCap.Round)
                drawLine(ink.ink, Offset(4f * u, 16f * u), Offset(4f * u, 11f * u), 2f * u, StrokeCap.Round)
            }
        }
    }
}

@Composable
private fun MoreMenu(ink: MinimalInk, light: Boolean, onDismiss: () -> Unit, onPick: (MenuGlyph) -> Unit) {
    // Anchored to the bottom end; IntOffset is in pixels, so the popup is lifted 140 px whatever
    // the density.
    Popup(alignment = Alignment.BottomEnd, offset = androidx.compose.ui.unit.IntOffset(0, -140), onDismissRequest = onDismiss) {
        Column(
            Modifier.background(if (light) Color(0xF2FFFFFF) else Color(0xF21C2024), RoundedCornerShape(16.dp)).padding(vertical = 6.dp),
        ) {
            MenuGlyph.entries.forEach { glyph ->
                Text(
                    MENU_LABELS.getValue(glyph),
                    Modifier.clickable { onPick(glyph) }.padding(horizontal = 20.dp, vertical = 10.dp),
                    color = ink.ink, fontSize = 14.sp,
                )
            }
        }
    }
}
