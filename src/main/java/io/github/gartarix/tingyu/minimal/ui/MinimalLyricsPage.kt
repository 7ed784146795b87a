/*
 * Shows a lyrics page: a header with artwork, title and artist, then either a centred hint or a
 * scrolling list of timed lines. The list finds the current line from the clock with a derived
 * state and a binary search, then scrolls it so its centre sits 32% down the viewport; any scroll
 * the code did not start pauses that following for four seconds. Each row animates its font size,
 * colour and distance-based alpha. Rows report their measured height and font size into arrays
 * that the scroll effect reads. The current non-credit line is drawn twice, and the top copy is
 * clipped to rectangles built from a grapheme timeline. Clock reads happen inside derived state,
 * graphics layers and draw blocks, so per-frame progress does not recompose the rows.
 */
package io.github.gartarix.tingyu.minimal.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.gartarix.tingyu.minimal.MinimalArtwork
import io.github.gartarix.tingyu.minimal.MinimalGraphemeTimeline
import io.github.gartarix.tingyu.minimal.MinimalLyricLine
import io.github.gartarix.tingyu.minimal.MinimalLyricsStatus
import io.github.gartarix.tingyu.minimal.MinimalPalette
import io.github.gartarix.tingyu.minimal.MinimalPlayback
import io.github.gartarix.tingyu.minimal.MinimalPlayerState
import io.github.gartarix.tingyu.minimal.graphemeTimeline
import io.github.gartarix.tingyu.minimal.isProductionCreditLine
import kotlin.math.abs

// 当前行中心落在视口高度的这个比例处。
private const val ACTIVE_LINE_ANCHOR = 0.32f

// 自动滚动时长：底线加上按距离增长的部分，不超过上限。
private const val SCROLL_BASE_MS = 240
/**
 * Duration is 130 ms per 1000 px of distance plus the base, capped here. For example, 600 px gives
 * 78 + 240 = 318 ms; the 460 ms cap is reached at about 1693 px.
 */
private const val SCROLL_MAX_MS = 460
// 只忽略播放时钟不超过该值的轻微回退；更大的回退视为跳转。
private const val SEEK_RESET_SEC = 0.35

// 用户手势后暂停自动跟随的时长。
private const val MANUAL_HOLD_MS = 4000L

/** 未唱行的颜色：亮色墨水用 inkBright 的较低透明度，暗色墨水用 ink 的较高透明度。 */
private const val UNSUNG_ALPHA_LIGHT = 0.72f
private const val UNSUNG_ALPHA_DARK = 0.58f

/**
 * Picks by ink luminance: above 0.5 it returns inkBright at 0.58 alpha, otherwise ink at 0.72
 * alpha.
 */
fun MinimalInk.lyricUnsung(): Color =
    if (ink.luminance() > 0.5f) inkBright.copy(alpha = UNSUNG_ALPHA_DARK)
    else ink.copy(alpha = UNSUNG_ALPHA_LIGHT)

/**
 * The header takes its natural height and the lyric area gets the remaining weight. The clock is
 * passed down as State so that only the layers and draw blocks that read it respond to each tick.
 */
@Composable
fun MinimalLyricsPage(
    state: MinimalPlayerState,
    artwork: MinimalArtwork,
    palette: MinimalPalette,
    ink: MinimalInk,
    clock: State<Long>,
    active: Boolean,
    pagerBusy: Boolean,
    onSeek: (Double) -> Unit,
    modifier: Modifier = Modifier,
) {
    val p = state.playback
    val lyrics = state.lyrics

    Column(modifier = modifier.fillMaxSize()) {
        Header(p, artwork, ink)
        Box(Modifier.fillMaxWidth().weight(1f)) {
            when {
                // The NONE status is checked before emptiness, so a NONE status shows this hint
                // even if lines are present.
                lyrics.status == MinimalLyricsStatus.NONE -> CenteredHint("这首歌没有同步歌词", ink)
                // 有歌词但行还是空的：显示正在取词。
                lyrics.lines.isEmpty() -> CenteredHint("正在取词", ink)
                else -> LyricColumn(lyrics.lines, p, clock, ink, active, pagerBusy, onSeek)
            }
        }
    }
}

@Composable
private fun CenteredHint(text: String, ink: MinimalInk) {
    Box(
        modifier = Modifier.fillMaxSize().padding(bottom = 60.dp),
        contentAlignment = Alignment.Center,
    ) {
        // 提示文案走 muted，和正文轨拉开一档。
        Text(text = text, color = ink.muted, fontSize = 13.5.sp, letterSpacing = 0.54.sp)
    }
}

/**
 * The 46 dp artwork slot is always laid out with a faint ink tint, so a missing bitmap leaves an
 * empty tinted square. The title falls back to a placeholder when blank, and the artist text and
 * its spacer are skipped when blank.
 */
@Composable
private fun Header(p: MinimalPlayback, artwork: MinimalArtwork, ink: MinimalInk) {
    val track = p.track
    Column(
        modifier = Modifier.fillMaxWidth()
            .padding(start = 26.dp, top = 2.dp, end = 26.dp, bottom = 6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            val bmp = artwork.bitmap
            Box(
                modifier = Modifier.size(46.dp).clip(RoundedCornerShape(11.dp))
                    .background(ink.ink.copy(alpha = 0.05f)),
            ) {
                // Drawing a recycled Android Bitmap throws, so a recycled bitmap is treated like a
                // missing one.
                if (bmp != null && !bmp.isRecycled) {
                    Image(
                        bitmap = bmp.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    text = track.title.ifBlank { "未在播放" },
                    color = ink.ink,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = (-0.19).sp,
                    lineHeight = 24.7.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                if (track.artist.isNotBlank()) {
                    Spacer(Modifier.height(3.dp))
                    // 副标题走 muted 一档。
                    Text(
                        text = track.artist,
                        color = ink.muted,
                        fontSize = 12.5.sp,
                        letterSpacing = 0.125.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }
        // 标题下方的短分隔条。
        Box(
            modifier = Modifier.padding(top = 11.dp)
                .width(22.dp)
                .height(1.5.dp)
                .background(ink.inkAlpha(36), RoundedCornerShape(1.dp)),
        )
    }
}

@Composable
private fun LyricColumn(
    lines: List<MinimalLyricLine>,
    p: MinimalPlayback,
    clock: State<Long>,
    ink: MinimalInk,
    active: Boolean,
    pagerBusy: Boolean,
    onSeek: (Double) -> Unit,
) {
    // 每行最近一次测得的高度，以及测量时的字号。
    val heights = remember(lines) { FloatArray(lines.size) }
    // Both arrays are keyed on lines, so a new list gets fresh zeroed arrays of matching size.
    // Zero means "not measured yet", and settledHeight passes it through unchanged.
    val measuredSizes = remember(lines) { FloatArray(lines.size) }
    val density = LocalDensity.current.density
    // Stays 0 until onSizeChanged fires; the scroll effect does nothing while it is 0.
    var viewport by remember { mutableFloatStateOf(0f) }
    // Wall-clock millisecond deadline; auto-follow is suspended until System.currentTimeMillis()
    // passes it.
    var manualUntil by remember { mutableLongStateOf(0L) }
    // Lets the scroll collector tell this code's own scrolls apart from user gestures.
    var autoScrolling by remember { mutableStateOf(false) }
    // Single-element arrays can be changed without triggering recomposition. Int.MIN_VALUE means
    // no scroll target yet.
    val autoScrollTarget = remember(lines) { intArrayOf(Int.MIN_VALUE) }
    // Holds the active index from the previous effect run, used to allow for the line above
    // shrinking.
    val lastAutoActiveIndex = remember(lines) { intArrayOf(-1) }
    val currentP = rememberUpdatedState(p)
    // Keyed on lines and epoch, so either change rebuilds the derived state and resets prevSec to
    // negative infinity. Within one key set, prevSec persists across evaluations.
    val activeIndexState = remember(lines, p.epoch) {
        var prevSec = Double.NEGATIVE_INFINITY
        derivedStateOf {
            val nextSec = currentP.value.lyricSecAt(clock.value)
            // Time only moves forward unless it drops by more than 0.35 s. With prev 10.00, a new
            // value of 9.80 keeps 10.00, while 9.50 jumps back. A NaN keeps the old value because
            // both comparisons are false.
            prevSec = if (nextSec >= prevSec || prevSec - nextSec > SEEK_RESET_SEC) nextSec else prevSec
            // 二分查找最后一个 startSec 不晚于当前时间的行；还没到第一行时为 -1。
            if (lines.isEmpty() || prevSec < lines[0].startSec) {
                -1
            } else {
                // Example: with startSec values [0, 5, 9] and prevSec 7, the search ends with
                // found = 1. Starting found at 0 is valid because the branch above already ensured
                // prevSec ≥ lines[0].startSec.
                var lo = 0
                var hi = lines.lastIndex
                var found = 0
                while (lo <= hi) {
                    val mid = (lo + hi) shr 1
                    if (lines[mid].startSec <= prevSec) {
                        lo = mid + 1
                        found = mid
                    } else {
                        hi = mid - 1
                    }
                }
                found
            }
        }
    }
    val activeIndex by activeIndexState
    // Opens at the current line; -1 (before the first line) is clamped to item 0.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = activeIndex.coerceAtLeast(0))

    // 不是自动滚动引起的滚动就是用户手势：暂停自动跟随一段时间。
    LaunchedEffect(listState) {
        snapshotFlow { listState.isScrollInProgress }
            .collect { running ->
                if (running && !autoScrolling) {
                    // Each new scroll that starts while no auto-scroll is running pushes the
                    // deadline 4 s ahead, so repeated gestures keep extending it.
                    manualUntil = System.currentTimeMillis() + MANUAL_HOLD_MS
                }
            }
    }

    // A change to any key cancels the running effect, including an in-flight animation, and starts
    // a new one.
    LaunchedEffect(activeIndex, lines, active, pagerBusy, viewport) {
        // 按目标字号换算测得的行高。
        fun settledHeight(index: Int, target: Float): Float {
            // Assumes height scales linearly with font size. For example, 60 px measured at 20 sp
            // becomes 90 px at 30 sp. An unmeasured line (0) stays 0, and a recorded size of 1 or
            // less returns the raw height.
            val h = heights[index]
            val s = measuredSizes[index]
            return if (h > 0f && s > 1f) h * (target / s) else h
        }

        // This is recorded before the early returns, so the next run sees this index even if this
        // run does not scroll.
        val prevAutoActiveIndex = lastAutoActiveIndex[0]
        lastAutoActiveIndex[0] = activeIndex
        if (pagerBusy || viewport <= 0f) return@LaunchedEffect
        val i = activeIndex
        if (i < 0 || i >= lines.size) return@LaunchedEffect
        // Skips starting a second scroll toward the index already being targeted.
        if (autoScrolling && autoScrollTarget[0] == i) return@LaunchedEffect
        if (System.currentTimeMillis() < manualUntil) return@LaunchedEffect
        // Null when the active item is not among the visible items; deltaY then stays null too.
        val target = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == i }
        // 上一个当前行在目标之上时，它缩回普通字号会让目标行上移，提前算进去。
        var recentVerticalHeight = 0f
        // Only a previous line above the target matters. 12.5 and 20 are the inactive sizes used
        // by LyricLineRow. For example, a previous line measured at 90 px while at 30 sp settles
        // at 60 px, so the adjustment is -30 px.
        if (prevAutoActiveIndex >= 0 && prevAutoActiveIndex < i) {
            val size = if (isProductionCreditLine(lines[prevAutoActiveIndex], prevAutoActiveIndex)) {
                12.5f
            } else
                20f
            recentVerticalHeight += settledHeight(prevAutoActiveIndex, size) - heights[prevAutoActiveIndex]
        }
        // These are the active sizes used by LyricLineRow. The line's height is estimated at its
        // final enlarged size, not its current animated size.
        val currentTarget = if (isProductionCreditLine(lines[i], i)) 14f else 30f
        val measuredCurrent = settledHeight(i, currentTarget)
        // The half height falls back in order: the scaled measured height, then the visible item's
        // size, then a 56 dp guess.
        val centerOffset = when {
            measuredCurrent > 0f -> measuredCurrent / 2f
            target != null -> target.size / 2f
            else -> 56f * density / 2f
        }
        // This offset is for index-based scrolling, from the item's half height minus the anchor.
        // With a viewport of 1000 px and a centre offset of 45 px, it is 45 − 320 = −275.
        val anchorPx = (centerOffset - viewport * ACTIVE_LINE_ANCHOR).toInt()
        // The distance the list must move. For example, an item offset of 700, an adjustment of
        // −30, a centre offset of 45 and a viewport of 1000 give 700 − 30 + 45 − 320 = 395 px.
        val deltaY = target?.let {
            it.offset + recentVerticalHeight + centerOffset - viewport * ACTIVE_LINE_ANCHOR
        }
        // Differences under 2 px are not worth scrolling.
        if (deltaY != null && abs(deltaY) < 2f) return@LaunchedEffect
        // Without a visible target, the viewport height stands in as the distance for the duration
        // formula.
        val dur = minOf(SCROLL_MAX_MS, (abs(deltaY ?: viewport) / 1000f * 130f).toInt() + SCROLL_BASE_MS)
        autoScrolling = true
        autoScrollTarget[0] = i
        try {
            // When the page is not active it jumps instantly. An on-screen target animates by
            // deltaY; an off-screen target animates by index.
            if (!active) {
                listState.scrollToItem(i, anchorPx)
            } else if (deltaY != null) {
                listState.animateScrollBy(
                    deltaY,
                    tween(durationMillis = dur, easing = CubicBezierEasing(0.2f, 0.7f, 0.2f, 1f)),
                )
            } else {
                listState.animateScrollToItem(i, anchorPx)
            }
        } finally {
            // Runs on completion and on cancellation, so a gesture that starts after an
            // interrupted auto-scroll is still counted as manual.
            autoScrolling = false
        }
    }

    // Offscreen compositing makes the DstIn gradient mask only this layer's pixels, fading the
    // lyrics rather than punching through to the page behind.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .onSizeChanged { viewport = it.height.toFloat() }
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
            .drawWithContent {
                drawContent()
                // 上下边缘淡出。
                val fadePx = 34.dp.toPx()
                // The top fade is 34 dp as a fraction of height, capped at 0.4. For example, 68 px
                // over 680 px gives 0.1. The bottom fade always starts at 82%.
                val fade = (fadePx / size.height.coerceAtLeast(1f)).coerceIn(0f, 0.4f)
                drawRect(
                    brush = Brush.verticalGradient(
                        0f to Color.Transparent,
                        fade to Color.Black,
                        0.82f to Color.Black,
                        1f to Color.Transparent,
                    ),
                    blendMode = BlendMode.DstIn,
                )
            },
    ) {
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = 26.dp, top = 20.dp, end = 26.dp,
                bottom = 240.dp,
            ),
        ) {
            // Items are keyed by index, which matches the slots in heights and measuredSizes. The
            // top value reported by the row is ignored.
            itemsIndexed(lines, key = { index, _ -> index }) { index, line ->
                val isActive =
                    activeIndex == index
                LyricLineRow(
                    line = line,
                    lineIndex = index,
                    indexState = activeIndexState,
                    active = isActive,
                    credit = isProductionCreditLine(line, index),
                    playback = p,
                    clock = clock,
                    ink = ink,
                    onSeek = onSeek,
                    onMeasured = { _, h, size ->
                        heights[index] = h
                        measuredSizes[index] = size
                    },
                )
            }
        }
    }
}

@Composable
fun LyricLineRow(
    line: MinimalLyricLine,
    lineIndex: Int,
    indexState: State<Int>,
    active: Boolean,
    credit: Boolean,
    playback: MinimalPlayback,
    clock: State<Long>,
    ink: MinimalInk,
    onSeek: (Double) -> Unit,
    onMeasured: (top: Float, height: Float, fontSize: Float) -> Unit,
) {
    // Active lines grow to 30 sp (14 for credits) and inactive lines return to 20 sp (12.5 for
    // credits). The scroll effect uses these same targets.
    val size = animateFloatAsState(
        targetValue = if (active) {
            if (credit) 14f else 30f
        } else {
            if (credit) 12.5f else 20f
        },
        animationSpec = tween(if (active) 380 else 340, easing = CubicBezierEasing(0.2f, 0.7f, 0.2f, 1f)),
        label = "minimal-line-size",
    )
    // The colour animates toward the unsung shade when active and the muted shade otherwise;
    // credit lines use their own muted alphas.
    val muted = if (credit) ink.mutedAlpha(78) else ink.muted
    val unsung = if (credit) ink.mutedAlpha(88) else ink.lyricUnsung()
    val color by animateColorAsState(
        if (active) unsung else muted,
        animationSpec = tween(380),
        label = "minimal-line-color",
    )
    val interactionSource = remember { MutableInteractionSource() }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .onGloballyPositioned {
                // This reports on every placement with the current animated size, so each pair of
                // height and font size matches one frame of the animation.
                onMeasured(it.positionInParent().y, it.size.height.toFloat(), size.value)
            }
            // 焦点聚光：离当前行越远越轻。在图层里读 indexState，当前行切换不重组整行。
            .graphicsLayer {
                val d = abs(lineIndex - indexState.value)
                alpha = when {
                    d <= 0 -> 1f
                    d == 1 -> 0.78f
                    d == 2 -> 0.60f
                    else -> 0.44f
                }
            }
            .clickable(interactionSource = interactionSource, indication = null) {
                // The tap has no ripple indication and seeks to the line's start time.
                onSeek(line.startSec)
            }
            .padding(top = if (credit) 2.dp else 5.dp, bottom = if (credit) 2.dp else 5.dp),
    ) {
        // Credit lines never get the karaoke fill, even when active.
        if (active && !credit) {
            // 当前行逐字填色。
            KaraokeLine(
                line = line,
                playback = playback,
                clock = clock,
                color = color,
                sungColor = ink.inkBright,
                fontSize = size.value.sp,
            )
        } else {
            Text(
                text = line.text,
                color = color,
                fontSize = size.value.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = (size.value * (if (credit) 0.02f else 0.008f)).sp,
                lineHeight = size.value.sp * if (credit) 1.4f else 1.34f,
            )
        }
        val tr = line.translation
        // Translations show only under non-credit lines and when present and non-blank.
        if (!tr.isNullOrBlank() && !credit) {
            Spacer(Modifier.height(2.dp))
            Text(
                text = tr,
                color = ink.mutedAlpha(72),
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
        }
    }
}

/**
 * 逐字填色：同样的字叠两层，上层按已唱进度裁剪后以 sungColor 绘制。
 */
@Composable
fun KaraokeLine(
    line: MinimalLyricLine,
    playback: MinimalPlayback,
    clock: State<Long>,
    color: Color,
    sungColor: Color,
    fontSize: TextUnit,
) {
    // drawWithContent 在绘制阶段读时钟，逐字进度不触发重组。
    val currentP = rememberUpdatedState(playback)
    // Set by the top Text's onTextLayout. Until then the draw block exits and only the bottom
    // layer shows. Both Texts share the same styling, so this layout also matches the bottom copy.
    var layout by remember(line) { mutableStateOf<TextLayoutResult?>(null) }
    // Reused for every frame of this line; buildKaraokeFill rewinds it before refilling.
    val fillPath = remember(line) { Path() }
    // Per-line forward-only time, using the same 0.35 s rule as the active-index search, so small
    // clock wobbles never shrink the fill.
    val lastSec = remember(line) { doubleArrayOf(Double.NEGATIVE_INFINITY) }
    Box {
        // 底层：未唱颜色的整行。
        Text(
            text = line.text,
            color = color,
            fontSize = fontSize,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = (fontSize.value * -0.008f).sp,
            lineHeight = fontSize * 1.22f,
        )
        // 顶层：同样的字，按已唱进度裁剪；时钟的轻微回退不让填色往回缩。
        Text(
            text = line.text,
            color = sungColor,
            fontSize = fontSize,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = (fontSize.value * -0.008f).sp,
            lineHeight = fontSize * 1.22f,
            modifier = Modifier.drawWithContent {
                val l = layout ?: return@drawWithContent
                val clockMs = clock.value
                val sec = currentP.value.lyricSecAt(clockMs)
                // A non-finite time draws nothing on the top layer.
                if (!sec.isFinite()) return@drawWithContent
                val last = lastSec[0]
                lastSec[0] = if (sec >= last || (last - sec) > SEEK_RESET_SEC) sec else last
                val timeline = line.graphemeTimeline
                val position = timeline.sungPosition(lastSec[0])
                // When nothing is sung, the top copy is not drawn at all, so no sung colour
                // appears.
                if (buildKaraokeFill(fillPath, l, timeline, position) <= 0f) return@drawWithContent
                clipPath(fillPath, ClipOp.Intersect) {
                    this@drawWithContent.drawContent()
                }
            },
            onTextLayout = { layout = it },
        )
    }
}

/** 把已唱部分的矩形填进 path，返回已唱到的字符位置；没有已唱部分时返回 0。 */
fun buildKaraokeFill(
    path: Path,
    layout: TextLayoutResult,
    timeline: MinimalGraphemeTimeline,
    position: Float,
): Float {
    // Android Path.rewind clears the previous frame's shapes while keeping internal storage for
    // reuse.
    path.rewind()
    return forEachKaraokeRect(layout, timeline, position) { path.addRect(it) }
}

fun karaokeRects(
    layout: TextLayoutResult,
    timeline: MinimalGraphemeTimeline,
    position: Float,
): List<Rect> {
    // The capacity is only a starting hint; one rectangle is added per filled layout line.
    val rects = ArrayList<Rect>(4)
    forEachKaraokeRect(layout, timeline, position) { rects.add(it) }
    return rects
}

/** 逐行给出已唱区矩形，返回已唱到的字符位置。 */
private inline fun forEachKaraokeRect(
    layout: TextLayoutResult,
    timeline: MinimalGraphemeTimeline,
    position: Float,
    emit: (Rect) -> Unit,
): Float {
    val textLen = layout.layoutInput.text.length
    // Empty text, no layout lines or a non-positive position produce no rectangles.
    if (textLen <= 0 || layout.lineCount <= 0 || position <= 0f) return 0f

    // position 的整数部分是已唱完的字素数，小数部分是当前字素的进度。
    var remaining = position
    var consumed = 0
    var curS = -1
    var curE = -1
    var frac = 1f
    // Example: with grapheme lengths [1, 2, 1] and a position of 1.5, the first grapheme is
    // consumed (consumed = 1, remaining 0.5). The second sets frac = 0.5, curS = 1 and curE = 3,
    // giving pos = 0.5 × 2 + 1 = 2.0 characters. If the position passes every grapheme, curS stays
    // -1 and pos is the total character count.
    for (grapheme in timeline.graphemes) {
        val len = grapheme.text.length
        if (remaining >= 1f) {
            consumed += len
            remaining -= 1f
        } else {
            frac = remaining.coerceIn(0f, 1f)
            curS = consumed
            curE = consumed + len
            break
        }
    }
    val pos = if (curS < 0) consumed.toFloat() else frac * (curE - curS) + curS
    if (pos <= 0f) return 0f

    // Lines ending at or before pos are filled to their right edge. Lines starting at or after
    // pos, or empty by visible end, are skipped.
    for (line in 0 until layout.lineCount) {
        val lStart = layout.getLineStart(line)
        // visibleEnd = true leaves trailing whitespace out of the line's range.
        val lEnd = layout.getLineEnd(line, true)
        if (lEnd <= lStart || pos <= lStart.toFloat()) continue
        val top = layout.getLineTop(line)
        val bottom = layout.getLineBottom(line)
        if (bottom <= top) continue
        val lLeft = layout.getLineLeft(line)
        val lRight = layout.getLineRight(line)
        var fill = lRight
        if (pos < lEnd.toFloat()) {
            // 当前字素落在本行时，只在它自己的横向范围内插值。
            var lineFrac = ((pos - lStart) / (lEnd - lStart).toFloat()).coerceIn(0f, 1f)
            val s: Int
            val e: Int
            // If the current grapheme overlaps this line, interpolation is limited to its clipped
            // span. Otherwise the fill is proportional to characters across the whole line.
            if (curS >= 0 && curS < textLen && curS <= lEnd && curE > lStart) {
                s = maxOf(curS, lStart)
                e = minOf(curE, lEnd)
                // Example: with s = 1, e = 3 and pos 2.0, lineFrac is 0.5. The span length is at
                // least 1, so an empty span cannot divide by zero.
                lineFrac = ((pos - s) / (e - s).coerceAtLeast(1).toFloat()).coerceIn(0f, 1f)
            } else {
                s = lStart
                e = lEnd
            }
            val startX = horizontalInLine(layout, s, lStart, lEnd, lLeft, lRight, textLen)
            val endX = horizontalInLine(layout, e, lStart, lEnd, lLeft, lRight, textLen)
            // This mixes x positions and clamps to the line's edges. In right-to-left text startX
            // can exceed endX, and clamping keeps the result within the line.
            fill = (startX + (endX - startX) * lineFrac).coerceIn(lLeft, lRight)
        }
        // Each rectangle runs from the line's left edge to the fill point, across the line's full
        // height.
        if (fill > lLeft) emit(Rect(lLeft, top, fill, bottom))
    }
    return pos
}

/**
 * Offsets at or beyond the line bounds map straight to the line edges, so getHorizontalPosition is
 * only asked about offsets inside the line, clamped to the text length.
 */
private fun horizontalInLine(
    layout: TextLayoutResult,
    offset: Int,
    start: Int,
    end: Int,
    left: Float,
    right: Float,
    textLen: Int,
): Float = when {
    offset <= start -> left
    offset >= end -> right
    else -> layout.getHorizontalPosition(offset.coerceIn(0, textLen), false).coerceIn(left, right)
}
