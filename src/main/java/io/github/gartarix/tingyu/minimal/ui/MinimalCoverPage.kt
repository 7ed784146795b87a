/*
 * Lays out the player's cover page: a square artwork stage sized from the screen height, then a
 * bottom-aligned block with title and artist, a quality badge, an optional "preparing" chip, a
 * tappable animated wave and the current lyric line. During a skip transaction whose animation is
 * done but whose playback has not yet reached the new song, title and artist come from the cover
 * stack's front card and the lyric is blanked, so the text matches the cover that just moved in.
 * SongMetaSwap fades between songs by song key. LiveLyric derives its line from the shared clock.
 * PlayingWave runs a frame loop only while it is animating.
 */
package io.github.gartarix.tingyu.minimal.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.gartarix.tingyu.chrome.chromeClickable
import io.github.gartarix.tingyu.chrome.LocalPlayerArtworkAnchor
import io.github.gartarix.tingyu.chrome.minimalMovingCover
import io.github.gartarix.tingyu.chrome.minimalSection
import io.github.gartarix.tingyu.minimal.MinimalArtwork
import io.github.gartarix.tingyu.minimal.MinimalPalette
import io.github.gartarix.tingyu.minimal.MinimalPlayback
import io.github.gartarix.tingyu.minimal.MinimalPlayerState
import io.github.gartarix.tingyu.minimal.cover.CoverStackArtwork
import io.github.gartarix.tingyu.minimal.cover.CoverStackState
import io.github.gartarix.tingyu.minimal.cover.SkipStage
import io.github.gartarix.tingyu.minimal.cover.SkipTransaction
import io.github.gartarix.tingyu.minimal.cover.StackPhase

import kotlin.math.PI
import kotlin.math.sin

/**
 * Applied on both sides of the page, which is why contentWidth subtracts it twice.
 */
private val HORIZONTAL_PADDING = 26.dp
/**
 * Height multipliers for the four wave bars, applied on top of the shared animated wave value so
 * the bars never line up.
 */
private val WAVE_BARS = floatArrayOf(0.44f, 0.80f, 1f, 0.56f)
/** 把歌手串拆成独立歌手，分隔符不进跳转链接。 */
private val ARTIST_SEPARATORS = Regex("""\s*[/、，,;；&]\s*""")

/**
 * The outer column uses Arrangement.Bottom, so any spare height collects above the artwork and the
 * metadata stays pinned to the bottom edge. parallax is read inside graphicsLayer, so a changing
 * offset only redraws the layer and does not recompose.
 */
@Composable
fun MinimalCoverPage(
    state: MinimalPlayerState,
    artwork: MinimalArtwork,
    palette: MinimalPalette,
    ink: MinimalInk,
    light: Boolean,
    clock: State<Long>,
    active: Boolean,
    still: Boolean,
    stack: CoverStackState,
    covers: CoverStackArtwork,
    /** 切歌事务：动效完成后、播放尚未切到新歌前，歌名/歌手先显示封面栈首卡。 */
    skipTransaction: SkipTransaction = SkipTransaction(),
    onOpenLyrics: () -> Unit,
    onAudioTools: () -> Unit = {},
    onOpenArtist: (Int) -> Unit = {},
    parallax: () -> Float = { 0f },
    coverGesture: Modifier = Modifier,
    modifier: Modifier = Modifier,
) {
    // The same anchor records the artwork box's layout position and is handed to
    // minimalMovingCover below, so both work from one stage geometry.
    val anchor = LocalPlayerArtworkAnchor.current
    val playback = state.playback

    BoxWithConstraints(modifier.fillMaxSize()) {
        // Vertical sizing follows the configuration's screen height in dp rather than the box
        // constraints, while maxWidth still drives widths and font sizes.
        val screen = LocalConfiguration.current.screenHeightDp.dp
        val contentWidth = maxWidth - HORIZONTAL_PADDING * 2
        // Title size is 7.4% of the width with bounds of 23sp and 30sp, and an upper bound of 29sp
        // on screens 900dp or taller; for example, 400dp wide gives 29.6sp.
        val titleSize = clampSp(23f, maxWidth.value * 0.074f, if (screen >= 900.dp) 29f else 30f)
        val lyricSize = clampSp(17f, maxWidth.value * 0.046f, 19f)
        val stageWidth = contentWidth * stageWidthFraction(screen)
        // Worked example: 360dp wide and 780dp tall gives contentWidth 308, stage 277.2 and cap
        // 0.39 × 780 = 304.2, so the artwork is 277.2dp; at 700dp tall the cap 0.31 × 700 = 217dp
        // wins instead.
        val artworkWidth = minOf(stageWidth, screen * stageCap(screen))

        Column(
            Modifier
                .fillMaxSize()
                .padding(
                    start = HORIZONTAL_PADDING,
                    top = clampDp(12f, screen.value * 0.024f, 22f),
                    end = HORIZONTAL_PADDING,
                    bottom = 2.dp,
                ),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.Start,
        ) {
            // While the stack is not IDLE, the artwork box is raised above its siblings so cards
            // that swing outside the square draw over the metadata instead of under it.
            Box(
                Modifier
                    .size(artworkWidth)
                    .onGloballyPositioned { anchor.artwork(it) }
                    .zIndex(if (stack.phase != StackPhase.IDLE) 1f else 0f),
                contentAlignment = Alignment.TopStart,
            ) {
                // The inner view carries the same conditional zIndex and the parallax shift, so a
                // card moving out of the box and the horizontal drag offset both apply to the view
                // itself.
                MinimalArtworkView(
                    artwork,
                    Color(palette.bloom),
                    ink,
                    active,
                    still,
                    stack,
                    covers,
                    coverGesture,
                    Modifier.fillMaxSize().minimalMovingCover(anchor, active)
                        .zIndex(if (stack.phase != StackPhase.IDLE) 1f else 0f)
                        .semantics { contentDescription = "专辑封面" }
                        .graphicsLayer { translationX = parallax() },
                )
            }
            Spacer(Modifier.height(clampDp(15f, screen.value * 0.020f, 19f)))
            Column(
                Modifier.minimalSection("metadata"),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // stack 第一张卡的 songKey 等于事务期待的 songKey 且不同于当前 track.key 时，
                // 歌名/歌手显示该卡片的 title/artist；否则显示 playback 的曲目。
                val frontCard = stack.cards.firstOrNull()
                // All four conditions must hold. Once playback's track key equals the front card's
                // key, the last check fails and the display falls back to playback. Because the
                // key is unchanged at that point, SongMetaSwap swaps the text in place without a
                // second fade.
                val transactionFrozen = skipTransaction.stage == SkipStage.ANIMATION_DONE &&
                    frontCard != null &&
                    frontCard.songKey == skipTransaction.expectedSongKey &&
                    frontCard.songKey != playback.track.key
                val shownTrack = SongMeta(
                    key = if (transactionFrozen && frontCard != null) frontCard.songKey else playback.track.key,
                    title = if (transactionFrozen && frontCard != null) frontCard.title else playback.track.title,
                    artist = if (transactionFrozen && frontCard != null) frontCard.artist else playback.track.artist,
                )
                // The chip shows either while the transaction is frozen or while playback is
                // buffering and not yet playing.
                val preparing = transactionFrozen || (playback.buffering && !playback.playing)

                SongMetaSwap(shownTrack, screen, ink, titleSize, onOpenArtist)
                Spacer(Modifier.height(clampDp(6f, screen.value * 0.009f, 8f)))
                Row(
                    Modifier.fillMaxWidth().height(28.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // No badge is drawn when fromWire yields null. A blank override label is
                    // turned into null so the badge uses its own label.
                    QualityLevel.fromWire(state.controls.qualityLevel)?.let {
                        MinimalQualityBadge(
                            it,
                            QualityBadgeSize.FULL,
                            labelOverride = state.controls.qualityLabelOverride.takeIf { it.isNotBlank() },
                        )
                    }
                    if (preparing) {
                        Spacer(Modifier.width(8.dp))
                        PreparingChip(ink)
                    }
                    Spacer(Modifier.width(12.dp))
                    // This weighted filler pushes the wave button to the right edge whatever the
                    // badge and chip widths are.
                    Box(Modifier.weight(1f))
                    // A 44dp touch target around the small wave, with no ripple, that opens the
                    // audio tools.
                    Box(
                        Modifier
                            .size(44.dp)
                            .semantics { contentDescription = "音质音效" }
                            .clickable(
                                remember { MutableInteractionSource() },
                                indication = null,
                                onClick = onAudioTools,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The wave only animates when something is playing and this page is
                        // active.
                        PlayingWave(playback.playing && active, still, ink)
                    }
                }
                Spacer(Modifier.height(clampDp(16f, screen.value * 0.022f, 20f)))
                LiveLyric(
                    playback = playback,
                    state = state,
                    clock = clock,
                    ink = ink,
                    bloom = Color(palette.bloom),
                    fontSize = lyricSize,
                    height = (lyricSize.value * 3f).coerceAtLeast(54f).dp,
                    active = active,
                    suppressed = transactionFrozen,
                    onOpenLyrics = onOpenLyrics,
                )
            }
        }
    }
}

/**
 * Screens 900dp or taller use the full content width for the stage; others use 90% of it.
 */
private fun stageWidthFraction(screen: Dp): Float = if (screen >= 900.dp) 1f else 0.90f

// 封面边长占屏高的上限比例，屏越矮比例越小。
private fun stageCap(screen: Dp): Float = when {
    // The branches are checked in order, so 700dp and below gives 0.31, 701–760dp gives 0.35,
    // 761–899dp gives 0.39 and 900dp and up gives 0.42.
    screen >= 900.dp -> 0.42f
    screen <= 700.dp -> 0.31f
    screen <= 760.dp -> 0.35f
    else -> 0.39f
}

/**
 * 歌名/歌手区：换歌时整块淡出旧歌名，再淡入新歌名。
 */
@Composable
private fun SongMetaSwap(
    meta: SongMeta,
    screen: Dp,
    ink: MinimalInk,
    titleSize: TextUnit,
    onOpenArtist: (Int) -> Unit,
) {
    // Holds the metadata actually being drawn, which lags behind meta during a fade until the text
    // is swapped at zero alpha.
    val shown = remember { mutableStateOf(meta) }
    val alpha = remember { Animatable(1f) }
    // The effect restarts on every meta change, and a restart cancels any fade in progress. That
    // can leave alpha between 0 and 1, which the third branch below handles by snapping.
    LaunchedEffect(meta) {
        if (meta == shown.value) {
            alpha.snapTo(1f)
            return@LaunchedEffect
        }
        // 同一首歌的元数据刷新直接替换，不做淡出淡入。
        if (meta.key == shown.value.key) {
            shown.value = meta
            alpha.snapTo(1f)
            return@LaunchedEffect
        }
        // 上一次淡变尚未结束时直接换上新歌名并恢复不透明。
        if (alpha.value < 1f) {
            shown.value = meta
            alpha.snapTo(1f)
            return@LaunchedEffect
        }
        // A full swap takes 260ms, and the text is replaced only once the block is fully
        // transparent, so the old and new names are never visible together.
        alpha.animateTo(0f, tween(110, 0, LinearEasing))
        shown.value = meta
        alpha.animateTo(1f, tween(150, 0, LinearEasing))
    }
    Column(
        Modifier
            .fillMaxWidth()
            .graphicsLayer { this.alpha = alpha.value },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A blank title falls back to a placeholder string so the title row never collapses.
        val trackTitle = shown.value.title.ifBlank { "未在播放" }
        Text(
            trackTitle,
            Modifier.fillMaxWidth(),
            color = ink.ink,
            fontSize = titleSize,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = (titleSize.value * -0.014f).sp,
            lineHeight = titleSize * 1.26f,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        val trackArtist = shown.value.artist
        // A blank artist hides both the artist line and its spacer.
        if (trackArtist.isNotBlank()) {
            Spacer(Modifier.height(clampDp(4f, screen.value * 0.006f, 6f)))
            ArtistLine(trackArtist, ink, onOpenArtist)
        }
    }
}

@Composable
private fun PreparingChip(ink: MinimalInk) {
    // The 999dp corner radius turns the background and border into a pill at any width.
    Row(
        Modifier
            .height(27.dp)
            .background(ink.ink.copy(alpha = 0.060f), RoundedCornerShape(999.dp))
            .border(1.dp, ink.ink.copy(alpha = 0.120f), RoundedCornerShape(999.dp))
            .padding(horizontal = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "正在准备",
            color = ink.muted,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.605.sp,
            maxLines = 1,
        )
    }
}

/**
 * Tapping a name opens that artist by its index in the split list. Taps on the separators, the
 * chevron or the gaps fall through to the row's own click, which opens index 0.
 */
@Composable
private fun ArtistLine(
    text: String,
    ink: MinimalInk,
    onOpenArtist: (Int) -> Unit,
) {
    // 每个歌手名单独可点，跳到对应歌手页。
    val names = remember(text) {
        // For example, "A / B、C" becomes [A, B, C]. The filter drops the empty pieces that leading
        // or trailing separators leave, so ", A" gives [A].
        text.split(ARTIST_SEPARATORS).map { it.trim() }.filter { it.isNotEmpty() }
    }
    Row(
        Modifier
            .semantics { contentDescription = "打开歌手：$text" }
            .chromeClickable(corner = 10.dp, onClick = { onOpenArtist(0) }),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The list is empty only when the text contains nothing but separators and whitespace. The
        // raw text is then shown as a single ellipsized label.
        if (names.isEmpty()) {
            Text(
                text,
                Modifier.weight(1f, fill = false),
                color = ink.muted,
                fontSize = 13.5.sp,
                letterSpacing = 0.135.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        } else {
            // The index passed to onOpenArtist is the name's position in the filtered list, so
            // separators and dropped empty pieces do not shift it.
            names.forEachIndexed { index, name ->
                if (index > 0) {
                    Text(
                        " / ",
                        color = ink.muted.copy(alpha = 0.55f),
                        fontSize = 13.5.sp,
                    )
                }
                ArtistNameButton(name, ink) { onOpenArtist(index) }
            }
        }
        Spacer(Modifier.width(2.dp))
        ChevronRight(ink.muted.copy(alpha = 0.55f), Modifier.size(13.dp))
    }
}

@Composable
private fun ArtistNameButton(
    name: String,
    ink: MinimalInk,
    onOpen: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // Pressing animates the name to 97% scale over 140ms. The alpha drop in the layer below is
    // applied at once, without animation.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.97f else 1f,
        animationSpec = tween(140),
        label = "minimal-artist-press",
    )
    Text(
        name,
        Modifier
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
                alpha = if (pressed) 0.72f else 1f
            }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onOpen,
            ),
        color = ink.muted,
        fontSize = 13.5.sp,
        letterSpacing = 0.135.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun ChevronRight(color: Color, modifier: Modifier) {
    Canvas(modifier) {
        // The chevron is drawn on a 13-unit grid scaled to the smaller side, so it stays
        // proportional at any size; at 13dp one unit is 1dp.
        val unit = minOf(size.width, size.height) / 13f
        val stroke = 1.6f * unit
        drawLine(color, Offset(4.5f * unit, 3.5f * unit), Offset(9f * unit, 6.5f * unit), stroke)
        drawLine(color, Offset(9f * unit, 6.5f * unit), Offset(4.5f * unit, 9.5f * unit), stroke)
    }
}

@Composable
private fun QualityChip(text: String, gold: Boolean, light: Boolean, ink: MinimalInk) {
    // Gold chips pick their icon, text, border and fill colors by light; other chips get a
    // transparent fill and take their border and text colors from the ink.
    val goldInk = if (light) Color(0xFFA07C33) else Color(0xFFD8B777)
    val goldText = Color(if (light) 0xFF8A6A26 else 0xFFE5C995)
    val chipBorder = when {
        gold && light -> Color(0xFFA07C33).copy(alpha = 0.55f)
        gold -> Color(0xFFB8955C)
        else -> ink.inkAlpha(20)
    }
    val chipColor = if (gold) {
        if (light) Color(0xFFA07C33).copy(alpha = 0.08f) else Color(0xFFB8955C).copy(alpha = 0.10f)
    } else Color.Transparent
    Row(
        Modifier
            .height(27.dp)
            .background(chipColor, RoundedCornerShape(999.dp))
            .border(1.dp, chipBorder, RoundedCornerShape(999.dp))
            .padding(horizontal = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (gold) {
            PlayerControlIcon("audioBars", goldInk, Modifier.size(14.dp))
        }
        Text(
            text,
            color = if (gold) goldText else ink.inkAlpha(72),
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.605.sp,
            maxLines = 1,
        )
    }
}

@Composable
private fun PlayingWave(playing: Boolean, still: Boolean, ink: MinimalInk) {
    // A single phase in [0, 1) is shared by all bars. It is read only inside graphicsLayer, so
    // phase updates redraw the bars without recomposing.
    val phase = remember { mutableFloatStateOf(0f) }
    val animate = playing && !still
    // Relaunches whenever animate flips. When it becomes false, the old loop is cancelled and the
    // new effect returns at once, freezing the bars at the still height.
    LaunchedEffect(animate) {
        if (!animate) return@LaunchedEffect
        var last = 0L
        // 四根音乐条轻微错相的波形，约每 33ms 更新一次相位。
        while (true) {
            // The first frame only records the time. After that the phase advances at most once
            // every 33ms (about 30 updates a second) and comes from the absolute frame time modulo
            // 2.1s, giving a 2.1-second cycle.
            withFrameNanos { now ->
                if (last == 0L) last = now
                if (now - last >= 33_000_000L) {
                    last = now
                    phase.floatValue = ((now % 2_100_000_000L).toFloat()) / 2_100_000_000f
                }
            }
        }
    }
    Row(
        Modifier.height(15.dp),
        horizontalArrangement = Arrangement.spacedBy(2.5.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        WAVE_BARS.forEachIndexed { index, scale ->
            Box(
                Modifier
                    .width(2.dp)
                    .height(15.dp)
                    .graphicsLayer {
                        val wave = if (animate) {
                            // Each bar lags the previous one by 0.219 of a cycle; adding 1 keeps p
                            // non-negative before the modulo. The wave runs from 0.32 at p = 0 up
                            // to 1.0 at p = 0.5, so the third bar peaks at the full 15dp and the
                            // first bar at 0.44 × 15 = 6.6dp.
                            val p = (phase.floatValue - index * 0.219f + 1f) % 1f
                            (0.32f + ((sin(p * PI.toFloat() * 2f - PI.toFloat() / 2f) + 1f) / 2f) * 0.68f)
                        } else 0.42f
                        scaleY = wave * scale
                        alpha = if (animate) 1f else 0.72f
                        // Scaling from the bottom centre makes the bars grow upward from a shared
                        // baseline.
                        transformOrigin = TransformOrigin(0.5f, 1f)
                    }
                    .background(ink.ink.copy(alpha = 0.62f), RoundedCornerShape(1.dp)),
            )
        }
    }
}

@Composable
private fun LiveLyric(
    playback: MinimalPlayback,
    state: MinimalPlayerState,
    clock: State<Long>,
    ink: MinimalInk,
    bloom: Color,
    fontSize: TextUnit,
    height: Dp,
    active: Boolean,
    suppressed: Boolean,
    onOpenLyrics: () -> Unit,
) {
    val lyrics = state.lyrics
    // Remembered per lyrics and playback. derivedStateOf reads the clock, so recomposition happens
    // only when the active line index changes, not on every clock tick.
    val activeIndex by remember(lyrics, playback) {
        derivedStateOf { lyrics.activeIndex(playback.lyricSecAt(clock.value)) }
    }
    // A negative index or one past the end yields null, which becomes an empty line and draws
    // nothing.
    val current = if (activeIndex >= 0) lyrics.lines.getOrNull(activeIndex) else null
    // 切歌事务冻结期间不展示歌词，避免旧歌歌词串场。
    val line = if (suppressed) "" else current?.text?.trim().orEmpty()
    val interaction = remember { MutableInteractionSource() }

    Box(
        Modifier
            .fillMaxWidth()
            .height(height),
        contentAlignment = Alignment.Center,
    ) {
        // An empty line leaves the box empty, but the box keeps its fixed height so the layout
        // above does not jump.
        if (line.isNotEmpty()) {
            // The crossfade is keyed by the text, so consecutive lines with identical text do not
            // fade.
            Crossfade(
                targetState = line,
                animationSpec = tween(280),
                label = "minimal-live-lyric",
            ) { shown ->
                Text(
                    shown,
                    Modifier
                        .fillMaxWidth()
                        .clickable(interaction, null, enabled = active, onClick = onOpenLyrics),
                    color = ink.inkAlpha(83),
                    fontSize = fontSize,
                    fontWeight = FontWeight(450),
                    letterSpacing = (fontSize.value * 0.005f).sp,
                    textAlign = TextAlign.Center,
                    lineHeight = fontSize * 1.42f,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
