package io.github.gartarix.tingyu.minimal.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.gartarix.tingyu.chrome.LocalLiquidReduced
import io.github.gartarix.tingyu.minimal.MinimalControls
import io.github.gartarix.tingyu.minimal.MinimalPlayback
import io.github.gartarix.tingyu.minimal.MinimalPlayerCommands

/**
 * 进度条 + 时间行 + 传输区 + 工具区。
 */
@Composable
fun MinimalTransport(
    playback: MinimalPlayback,
    controls: MinimalControls,
    clock: State<Long>,
    ink: MinimalInk,
    accent: Color,
    commands: MinimalPlayerCommands,
    light: Boolean = false,
    onOpenSleep: (() -> Unit)? = null,
    sleepActive: Boolean = false,
    sleepLabel: String = "定时关闭",
    onSleepAnchor: ((Rect) -> Unit)? = null,
    onOpenMore: () -> Unit = {},
    moreMenu: @Composable () -> Unit = ComposableSingletonsMinimalTransportKt.emptyMoreMenu,
    // 返回 true 表示已自行处理，否则走 commands 的默认上一首/下一首。
    onPrevious: (() -> Boolean)? = null,
    onNext: (() -> Boolean)? = null,
    modifier: Modifier = Modifier,
) {
    // Every control in the transport area shares this flag, so an unavailable command set or
    // disabled controls greys out seeking, the transport buttons and the tools row together.
    val enabled = commands.available && !controls.disabled
    Column(modifier = modifier.fillMaxWidth().padding(horizontal = 26.dp)) {
        // Seeking is also switched off when the track duration is zero or less, so a track with no
        // known length gets no drag, tap or accessibility seek. The lambda passes the target
        // position in seconds as a Double.
        SeekRow(playback, clock, ink, accent, enabled && playback.track.durationMs > 0, playback.playing) { commands.seekTo(it) }
        TransportButtons(playback.playing, controls, enabled, ink, commands, onPrevious, onNext)
        MinimalPlayerTools(
            controls, enabled,
            ink, light, commands,
            onOpenSleep, sleepActive, sleepLabel,
            onSleepAnchor, onOpenMore, moreMenu,
        )
    }
}

@Composable
private fun SeekRow(
    playback: MinimalPlayback,
    clock: State<Long>,
    ink: MinimalInk,
    accent: Color,
    enabled: Boolean,
    playing: Boolean,
    onSeek: (Double) -> Unit,
) {
    // Milliseconds are converted to fractional seconds, for example 215500 ms becomes 215.5 s. The
    // time labels later truncate this, so that value shows as 03:35.
    val durationSec = playback.track.durationMs / 1000.0
    val key = playback.track.key
    // 拖动中的目标秒数；为 null 时按时钟取播放位置。
    val dragSeconds = remember(key) { mutableStateOf<Double?>(null) }
    // Unlike dragSeconds, this flag is not keyed to the track. It returns to false only through
    // onDragEnd or onDragCancel, and it affects only how the wake and the thumb glow are drawn.
    var dragging by remember { mutableStateOf(false) }
    // 当前显示秒数：拖动中用拖动值，否则按时钟取 playback.positionSecAt。
    val shownSec = remember(playback) {
        // The derived state reads both dragSeconds and the clock, but readers recompose only when
        // the whole-second value changes. Keying remember on playback rebuilds it when a new
        // playback object arrives, so it never reads a stale positionSecAt.
        derivedStateOf { (dragSeconds.value ?: playback.positionSecAt(clock.value)).toInt() }
    }
    Column(modifier = Modifier.fillMaxWidth()) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(26.dp)
                .semantics {
                    contentDescription = "播放进度"
                    // The upper bound is raised to at least 1 so that a zero-length track still
                    // gives a non-empty range. The reported current value follows the drag target
                    // while a drag is in progress.
                    progressBarRangeInfo =
                        ProgressBarRangeInfo(
                            (dragSeconds.value ?: playback.positionSecAt(clock.value)).toFloat(),
                            0f..durationSec.toFloat().coerceAtLeast(1f),
                        )
                    // Accessibility seeks are clamped to the track length and applied at once.
                    // When seeking is disabled the action returns false, so it is reported as not
                    // handled.
                    setProgress { value ->
                        if (enabled) { onSeek(value.toDouble().coerceIn(0.0, durationSec)); true } else false
                    }
                }
                .pointerInput(enabled, durationSec, key) {
                    // The keys restart this gesture detector whenever enabled, the duration or the
                    // track changes. When seeking is disabled the block installs nothing, so drags
                    // pass through.
                    if (enabled) {
                        // The x position is mapped to seconds linearly and clamped; for example, x
                        // 150 on a 300 px bar with a 200 s track gives 100 s. During the drag only
                        // the local preview changes. onSeek is called once, on drag end, while a
                        // cancelled drag discards the preview.
                        detectDragGestures(
                            onDragStart = { pos ->
                                dragging = true
                                dragSeconds.value = (pos.x / size.width * durationSec).coerceIn(0.0, durationSec)
                            },
                            onDrag = { change, _ ->
                                dragSeconds.value = (change.position.x / size.width * durationSec).coerceIn(0.0, durationSec)
                            },
                            onDragEnd = {
                                dragSeconds.value?.let { onSeek(it) }
                                dragSeconds.value = null
                                dragging = false
                            },
                            onDragCancel = {
                                dragSeconds.value = null
                                dragging = false
                            },
                        )
                    }
                }
                .pointerInput(enabled, durationSec) {
                    // Taps use a separate detector and seek immediately, with the same
                    // position-to-seconds mapping as dragging. This block is not keyed on the
                    // track, only on enabled and the duration.
                    if (enabled) {
                        detectTapGestures(
                            onTap = { pos ->
                                onSeek((pos.x / size.width * durationSec).coerceIn(0.0, durationSec))
                            },
                        )
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // While dragging, the drag target replaces the clock position, so the head follows
                // the finger rather than playback. With no duration the head stays pinned at the
                // left edge.
                val fraction = if (durationSec > 0.0) {
                    ((dragSeconds.value ?: playback.positionSecAt(clock.value)) / durationSec).toFloat().coerceIn(0f, 1f)
                } else {
                    0f
                }
                val mid = size.height / 2f
                val head = size.width * fraction
                val strokeW = 3.dp.toPx()
                // 轨道 + 已播放段，圆头线帽。
                drawLine(ink.track, Offset(0f, mid), Offset(size.width, mid), strokeW, cap = StrokeCap.Round)
                drawLine(ink.fill, Offset(0f, mid), Offset(head, mid), strokeW, cap = StrokeCap.Round)
                // The gradient wake trails the head by up to 76 dp and is shorter near the start.
                // For example, with the head 40 px in, the wake is 40 px wide, and below 1 px it
                // is not drawn at all.
                val rearWidth = minOf(76.dp.toPx(), head)
                if (rearWidth > 1f) {
                    // The gradient runs from transparent at the tail to the fill colour at the
                    // head. Its opacity is 1 while dragging, 0.55 while playing and 0.35 when
                    // paused.
                    val wake =
                        Brush.horizontalGradient(
                            colors = listOf(Color.Transparent, accent.copy(alpha = 0.58f), accent, ink.fill),
                            startX = head - rearWidth,
                            endX = head,
                        )
                    drawRoundRect(
                        brush = wake,
                        topLeft = Offset(head - rearWidth, mid - 2.dp.toPx()),
                        size = Size(rearWidth, 4.dp.toPx()),
                        cornerRadius = CornerRadius(999f),
                        alpha = if (dragging) 1f else if (playing) 0.55f else 0.35f,
                    )
                }
                // 拉手：播放或拖动时 accent 双层光晕，否则淡色光晕；中心为实心点。
                if (!playing && !dragging) {
                    // When idle, the thumb shows a single faint glow in the fill colour. The else
                    // branch stacks two accent rings instead, the outer one larger and paler.
                    drawCircle(ink.fill.copy(alpha = 0.16f), radius = 8.5.dp.toPx(), center = Offset(head, mid))
                } else {
                    drawCircle(accent.copy(alpha = 0.18f), radius = 9.5.dp.toPx(), center = Offset(head, mid))
                    drawCircle(accent.copy(alpha = 0.30f), radius = 7.dp.toPx(), center = Offset(head, mid))
                }
                // The solid centre dot is drawn last in every state, so it always sits above the
                // glow layers.
                drawCircle(ink.fill, radius = 4.5.dp.toPx(), center = Offset(head, mid))
            }
        }
        Spacer(modifier = Modifier.height(5.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // The left label shows the drag target while dragging, otherwise the clock-derived
            // position.
            Text(timeText(shownSec.value.toInt()), color = ink.muted, fontSize = 11.5.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.23.sp)
            // The total duration is truncated to whole seconds before formatting.
            Text(timeText(durationSec.toInt()), color = ink.muted, fontSize = 11.5.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.23.sp)
        }
    }
}

@Composable
private fun TransportButtons(
    playing: Boolean,
    controls: MinimalControls,
    enabled: Boolean,
    ink: MinimalInk,
    commands: MinimalPlayerCommands,
    onPrevious: (() -> Boolean)?,
    onNext: (() -> Boolean)?,
) {
    Box(modifier = Modifier.fillMaxWidth().padding(top = 14.dp), contentAlignment = Alignment.TopStart) {
        Row(
            modifier = Modifier.fillMaxWidth().height(56.dp),
            horizontalArrangement = Arrangement.spacedBy(28.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // If onPrevious is null or returns false, commands.previous() runs; a true result
            // means the caller handled it. The button is also disabled when controls.canPrevious
            // is false.
            TransportButton("上一首", enabled && controls.canPrevious, ink, 50.dp, { if (onPrevious == null || !onPrevious()) commands.previous() }) { PlayerControlIcon("skipBack", ink.ink, Modifier.size(24.dp)) }
            // Play/pause depends only on the shared enabled flag, not on any per-direction
            // capability.
            PlayButton(playing, enabled, ink) { commands.toggle() }
            TransportButton("下一首", enabled && controls.canNext, ink, 50.dp, { if (onNext == null || !onNext()) commands.next() }) {
                PlayerControlIcon("skipForward", ink.ink, Modifier.size(24.dp))
            }
        }
    }
}

/**
 * A press shrinks the content to 94% over 150 ms, unless LocalLiquidReduced is set. When disabled,
 * the button is drawn at 30% opacity and ignores clicks. There is no ripple because indication is
 * null, and the label is exposed as the content description.
 */
@Composable
fun TransportButton(
    label: String,
    enabled: Boolean,
    ink: MinimalInk,
    size: Dp,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // The target scale stays at 1 while disabled, so pressing a greyed-out button gives no
    // feedback.
    val scale by animateFloatAsState(if (pressed && enabled && !LocalLiquidReduced.current) 0.94f else 1f, tween(150), label = "minimal-btn-press")
    Box(
        modifier
            .size(size)
            .graphicsLayer { scaleX = scale; scaleY = scale; this.alpha = if (enabled) 1f else 0.30f }
            .semantics { contentDescription = label }
            .combinedClickable(interactionSource = interaction, indication = null, enabled = enabled, onLongClick = onLongClick, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { content() }
}

@Composable
private fun PlayButton(playing: Boolean, enabled: Boolean, ink: MinimalInk, onClick: () -> Unit) {
    // The press-scale behaviour matches TransportButton, but with a 130 ms animation and 35%
    // opacity when disabled.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val scale by animateFloatAsState(if (pressed && enabled && !LocalLiquidReduced.current) 0.94f else 1f, tween(130), label = "minimal-play-press")
    // 径向高光 + 淡色底 + 细环描边 + 播放/暂停图标。
    Box(
        Modifier
            .size(56.dp)
            .graphicsLayer { scaleX = scale; scaleY = scale; this.alpha = if (enabled) 1f else 0.35f }
            .semantics { contentDescription = if (playing) "暂停" else "播放" }
            .clickable(interactionSource = interaction, indication = null, enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // Using half the smaller side keeps the circle round even if the box is not square.
            val r = minOf(size.width, size.height) / 2f
            // 中心偏上的径向高光，向边缘渐隐。
            val hi = Brush.radialGradient(
                colors = listOf(ink.ink.copy(alpha = 0.13f), Color.Transparent),
                center = Offset(size.width / 2f, size.height * 0.18f),
                radius = r * 0.9f,
            )
            // The highlight layer is drawn first, then a faint solid tint over the full circle,
            // then the outline ring.
            drawCircle(hi, radius = r)
            drawCircle(ink.ink.copy(alpha = 0.05f), radius = r)
            // The ring radius is inset by half its 1.5 dp stroke, so the stroke stays inside the
            // bounds. The ring is brighter while playing.
            drawCircle(ink.ink.copy(alpha = if (playing) 0.66f else 0.44f), radius = r - 0.75.dp.toPx(), style = Stroke(1.5.dp.toPx()))
        }
        PlayPauseGlyph(playing, ink.inkBright, Modifier.size(26.dp))
    }
}

@Composable
private fun PlayPauseGlyph(playing: Boolean, color: Color, modifier: Modifier) {
    val reduced = LocalLiquidReduced.current
    // The two icons crossfade through opposite alpha targets over 170 ms. When LocalLiquidReduced
    // is set, the duration is 0, so the icons switch instantly.
    val playA by animateFloatAsState(if (playing) 0f else 1f, tween(if (reduced) 0 else 170), label = "minimal-play-alpha")
    val pauseA by animateFloatAsState(if (playing) 1f else 0f, tween(if (reduced) 0 else 170), label = "minimal-pause-alpha")
    // Both glyphs are always composed and stacked in the same space; only their alpha decides
    // which one is visible.
    Box(modifier, contentAlignment = Alignment.TopStart) {
        Box(Modifier.fillMaxSize().graphicsLayer { alpha = playA }) { PlayerControlIcon("play", color, Modifier.fillMaxSize()) }
        Box(Modifier.fillMaxSize().graphicsLayer { alpha = pauseA }) { PlayerControlIcon("pause", color, Modifier.fillMaxSize()) }
    }
}

private fun timeText(seconds: Int): String {
    // Negative input is clamped to zero, which prints 00:00.
    val v = maxOf(0, seconds)
    // Minutes do not roll over into hours, so 3725 seconds formats as 62:05.
    return "%02d:%02d".format(v / 60, v % 60)
}
