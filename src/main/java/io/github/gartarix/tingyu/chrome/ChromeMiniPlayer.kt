/*
 * Draws a compact glass-styled player bar with a swipeable area holding the cover, title and
 * subtitle, plus play/pause and queue buttons. Every user command goes out through the action
 * callback as a command name and the value 0.0. A horizontal drag past 72 px sends "next" or
 * "previous" and slides the content out of the bar. When a runtime is given, the subtitle collects
 * playback and lyric projections from its state flow, advances a frame clock while playback is
 * live, and derives the active lyric line from that clock. A lyric line wider than the row scrolls
 * sideways by the fraction that sungFraction returns, and fades are masked in at the edges that
 * still hide text.
 */
package io.github.gartarix.tingyu.chrome

import android.os.SystemClock
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.kyant.backdrop.Backdrop
import io.github.gartarix.tingyu.minimal.MinimalClockSource
import io.github.gartarix.tingyu.minimal.MinimalPlayerRuntime
import io.github.gartarix.tingyu.minimal.MinimalPlayerState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * The cover thumbnail's root bounds are passed to onCoverBounds on every global positioning pass,
 * so a caller can follow the cover as it moves.
 */
@Composable
fun ChromeMiniPlayer(
  surface: ChromeSurface,
  timeline: ChromeTimeline?,
  backdrop: Backdrop,
  modifier: Modifier,
  runtime: MinimalPlayerRuntime? = null,
  onCoverBounds: (Rect) -> Unit = {},
  action: (String, Double) -> Unit,
) {
  val ink = chromeColor(surface.ink)
  val accent = chromeColor(surface.accent)
  val cover = pageImage(surface.cover)
  val glassModifier = modifier.chromeGlass(
    backdrop,
    surface.light,
    28.dp,
    ChromeGlassPresets.active(),
    1.12f,
  )
  BoxWithConstraints(glassModifier) {
    // The gap after the cover and the size of the queue button both come from the measured width
    // in dp.
    val spacing = miniPlayerSpacing(maxWidth.value)
    Row(
      Modifier
        .fillMaxSize()
        .padding(horizontal = 6.dp, vertical = 3.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically
    ) {
      val scope = rememberCoroutineScope()
      // dragX is the live horizontal offset in pixels, and three things read it: the content row's
      // translation, the hint label's position and the decision made when the drag ends.
      val dragX = remember { androidx.compose.animation.core.Animatable(0f) }
      // dragTotal adds up the raw drag since the drag started, and dragX snaps to that total on
      // each move. midWidth stores the box width captured at drag start and is the distance the
      // content flies out by.
      var dragTotal = remember { androidx.compose.runtime.mutableFloatStateOf(0f) }
      var midWidth = remember { androidx.compose.runtime.mutableFloatStateOf(1f) }
      // These keys restart the gesture detector when the flags or the track change, so its
      // callbacks see the current surface values.
      val drag = Modifier.pointerInput(
        surface.canNext,
        surface.canPrevious,
        surface.disabled,
        surface.trackKey,
      ) {
        detectDragGestures(
          onDragStart = {
            dragTotal.floatValue = 0f
            midWidth.floatValue = size.width.toFloat()
          },
          onDragCancel = {
            scope.launch { dragX.animateTo(0f, tween(180)) }
          },
          onDrag = { _, amount ->
            if (!surface.disabled) {
              // While the surface is disabled, drag deltas are dropped and dragX keeps its current
              // value.
              dragTotal.floatValue += amount.x
              scope.launch { dragX.snapTo(dragTotal.floatValue) }
            }
          },
          onDragEnd = {
            scope.launch {
              // A disabled surface gives no action at drag end; the offset just snaps back to 0.
              if (surface.disabled) {
                dragX.snapTo(0f)
                return@launch
              }
              // Dragging left means next. For example, dragX = -100 with canNext set animates to
              // -width, fires "next", then snaps back to 0 so the new content shows centred. If
              // canNext is false, or the drag is only 50 px, the offset springs back to 0 in 180
              // ms.
              if (dragX.value < -72f && surface.canNext) {
                dragX.animateTo(-midWidth.floatValue, spring(stiffness = 700f))
                action("next", 0.0)
                dragX.snapTo(0f)
              } else if (dragX.value > 72f && surface.canPrevious) {
                dragX.animateTo(midWidth.floatValue, spring(stiffness = 700f))
                action("previous", 0.0)
                dragX.snapTo(0f)
              } else {
                dragX.animateTo(0f, tween(180))
              }
            }
          }
        )
      }
      Box(
        Modifier
          .weight(1f)
          .fillMaxHeight()
          .clip(RoundedCornerShape(18.dp))
          .then(drag),
        contentAlignment = Alignment.TopStart
      ) {
        // The hint text shows once the drag passes 8 px, set one box width away on the far side.
        // With width 300 and dragX -100, its translation is 200, so it slides in from the right as
        // the content leaves.
        if (abs(dragX.value) > 8f) {
          val direction = if (dragX.value < 0f) "next" else "previous"
          val label = if (dragX.value < 0f) "下一首" else "上一首"
          Text(
            surface.label(direction, label),
            color = if (surface.light) ink else ink.copy(alpha = 0.7f),
            fontSize = 12.sp,
            maxLines = 1,
            modifier = Modifier
              .align(Alignment.Center)
              .graphicsLayer {
                translationX = dragX.value + if (dragX.value < 0f) midWidth.floatValue else -midWidth.floatValue
              },
          )
        }
        // The content row moves with dragX, and a tap on it sends "openStage".
        Row(
          Modifier
            .fillMaxSize()
            .graphicsLayer { translationX = dragX.value }
            .chromeClickable(
              role = Role.Button,
              corner = 18.dp,
              onClick = { action("openStage", 0.0) },
            ),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Box(
            Modifier
              .padding(start = 10.dp)
              .size(34.dp)
              .onGloballyPositioned { onCoverBounds(it.boundsInRoot()) }
              .clip(RoundedCornerShape(10.dp))
              .background(accent.copy(alpha = 0.2f)),
            contentAlignment = Alignment.Center
          ) {
            // The music glyph is drawn first, so it stays behind as a placeholder while a
            // non-blank cover loads on top of it.
            ChromeGlyph("music", if (surface.light) ink else ink.copy(alpha = 0.7f))
            if (surface.cover.isNotBlank()) AsyncImage(cover, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
          }
          Spacer(Modifier.width(spacing.gap.dp))
          Column(Modifier.weight(1f)) {
            Text(
              surface.title,
              color = ink,
              fontSize = 13.sp,
              fontWeight = FontWeight.SemiBold,
              maxLines = 1,
              overflow = TextOverflow.Ellipsis
            )
            val subtitleColor = if (surface.light) LocalInterfacePalette.current.muted else ink.copy(alpha = .65f)
            MiniPlayerSubtitle(surface, timeline, runtime, subtitleColor)
          }
        }
      }
      // The progress ring is drawn under the play/pause glyph, and the button follows
      // surface.disabled.
      ChromeButton(
        if (surface.playing) surface.label("pause", "暂停") else surface.label("play", "播放"),
        enabled = !surface.disabled,
        size = 42.dp,
        reduced = surface.reducedMotion,
        onClick = { action("toggle", 0.0) },
      ) {
        ChromeProgressRing(timeline, Modifier.size(34.dp), ink)
        ChromeGlyph(if (surface.playing) "pause" else "play", ink, Modifier.size(19.dp))
      }
      ChromeButton(surface.label("queue", "播放队列"), size = spacing.queue.dp, reduced = surface.reducedMotion, onClick = { action("queue", 0.0) }) {
        ChromeGlyph("queue", ink, Modifier.size(24.dp))
      }
    }
  }
}

/**
 * Each state is mapped to its playback and lyrics only, and emissions equal to the previous one
 * are dropped, so other state changes do not reach the subtitle.
 */
internal fun Flow<MinimalPlayerState>.miniLyricProjections(): Flow<MiniLyricProjection> =
  this
    .map { MiniLyricProjection(it.playback, it.lyrics) }
    .distinctUntilChanged()

/**
 * This returns the left scroll in pixels that keeps the sung point near the anchor. For text 500,
 * container 200 and fraction 0.5: 250 - 72 = 178. A fraction of 0.1 gives -22, which clamps to 0.
 * The result is 0 when the text fits or a width is not positive.
 */
fun miniLyricScrollOffsetPx(
  textWidthPx: Int,
  containerWidthPx: Int,
  sungFraction: Float,
  anchorFraction: Float = 0.36f,
): Float {
  if (textWidthPx <= 0 || containerWidthPx <= 0 || textWidthPx <= containerWidthPx) return 0f
  val activeCenter = textWidthPx * sungFraction.coerceIn(0f, 1f)
  val anchoredStart = activeCenter - containerWidthPx * anchorFraction.coerceIn(0.1f, 0.9f)
  return anchoredStart.coerceIn(0f, (textWidthPx - containerWidthPx).toFloat())
}

@Composable
private fun MiniPlayerSubtitle(
  surface: ChromeSurface,
  timeline: ChromeTimeline?,
  runtime: MinimalPlayerRuntime?,
  color: Color,
) {
  // Without a runtime the subtitle is just the artist name.
  if (runtime == null) {
    Text(
      surface.artist,
      color = color,
      fontSize = 10.sp,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
    )
    return
  }
  // The flow is remembered per runtime so it is not rebuilt on each recomposition. The initial
  // value is projected from the current state so the first frame is already correct.
  val projection by remember(runtime) { runtime.state.miniLyricProjections() }
    .collectAsState(
      runtime.state.value.let { MiniLyricProjection(it.playback, it.lyrics) },
    )
  val lyrics = projection.lyrics
  val playback = projection.playback
  // Lyrics count as synced only when they are ready and belong to the current, non-empty track
  // key.
  val synced = surface.trackKey.isNotEmpty() &&
    lyrics.songKey == surface.trackKey &&
    lyrics.ready
  val lyricMotionEnabled =
    LocalChromeRendering.current && !surface.reducedMotion && !LocalLiquidReduced.current
  val lyricClockActive = synced && lyricMotionEnabled && (surface.playing || playback.playing)
  // Frame clock used to interpolate the lyric position while lyric motion is active.
  val presentationClockMs = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
  // A change in the anchor or timeline restarts the effect, which takes a fresh timestamp at once.
  // While the effect is active, the loop writes the time on every frame until the keys change or
  // the effect leaves composition.
  LaunchedEffect(
    lyricClockActive,
    surface.trackKey,
    playback.anchorElapsedMs,
    playback.anchorPositionMs,
    timeline,
  ) {
    presentationClockMs.longValue = SystemClock.elapsedRealtime()
    if (!lyricClockActive) return@LaunchedEffect
    while (true) {
      withFrameNanos { presentationClockMs.longValue = SystemClock.elapsedRealtime() }
    }
  }
  // The runtime clock is used when its track matches and it has a clock source. Otherwise the
  // timeline is used, and with neither the position is 0.
  fun lyricSourceSec(clockMs: Long): Double = when {
    playback.track.key == surface.trackKey && playback.source != MinimalClockSource.NONE ->
      playback.lyricSecAt(clockMs)
    timeline != null -> timeline.at(clockMs)
    else -> 0.0
  }
  // The block reads the frame clock, so it re-evaluates every frame but notifies readers only when
  // the index changes. The remember keys rebuild it because the values it captures are plain
  // values and not state.
  val activeIndex by remember(surface.trackKey, synced, lyrics, playback, timeline) {
    androidx.compose.runtime.derivedStateOf {
      if (!synced) -1 else lyrics.activeIndex(lyricSourceSec(presentationClockMs.longValue))
    }
  }
  // getOrNull guards against an index outside the list. A missing or blank line falls back to the
  // artist name.
  val activeText = activeIndex.takeIf { it >= 0 }?.let(lyrics.lines::getOrNull)
  val activeLine = activeText?.text?.trim().orEmpty()
  val visibleText = activeLine.takeIf { activeText != null && it.isNotEmpty() } ?: surface.artist

  // Line transition animation. Start from 1 so a fresh mount never replays the
  // enter effect for the current line.
  val lastActiveIndex = remember(surface.trackKey) { mutableIntStateOf(activeIndex) }
  val lineProgress = remember(surface.trackKey) { Animatable(1f) }
  // On a new line the text jumps to progress 0 and rises back to 1 over 180 ms. Reduced motion
  // jumps straight to 1.
  LaunchedEffect(surface.trackKey, activeIndex, surface.reducedMotion) {
    if (activeIndex == lastActiveIndex.intValue) return@LaunchedEffect
    lastActiveIndex.intValue = activeIndex
    if (surface.reducedMotion) {
      lineProgress.snapTo(1f)
    } else {
      lineProgress.snapTo(0f)
      lineProgress.animateTo(1f, tween(durationMillis = 180))
    }
  }

  val rowWidth = remember { mutableIntStateOf(0) }
  // The measured width resets to 0 when the line changes, so scrolling stays off until the new
  // text is measured.
  val lyricWidth = remember(surface.trackKey, activeIndex, visibleText) { mutableIntStateOf(0) }
  // Only non-empty lyric lines wider than the row scroll.
  val needsScroll = activeText != null && activeLine.isNotEmpty() &&
    lyricWidth.intValue > rowWidth.intValue && rowWidth.intValue > 0
  Box(
    Modifier
      .fillMaxWidth()
      .clipToBounds()
      .onSizeChanged { rowWidth.intValue = it.width }
      .then(
        if (!needsScroll) {
          Modifier
        } else {
          // Offscreen compositing keeps the DstIn fades masking only this text layer and not the
          // content behind it.
          Modifier
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
            .drawWithContent {
              drawContent()
              val line = activeText ?: return@drawWithContent
              val offset = miniLyricScrollOffsetPx(
                textWidthPx = lyricWidth.intValue,
                containerWidthPx = rowWidth.intValue,
                sungFraction = line.sungFraction(lyricSourceSec(presentationClockMs.longValue)),
              )
              val fadeExact = 10.dp.toPx()
              // The fade is 10 dp wide, capped at 22% of the width. For example, 30 px against a
              // 100 px row gives 22 px, and a fade of 1 px or less is skipped.
              val fade = minOf(fadeExact, size.width * 0.22f)
              if (fade <= 1f) return@drawWithContent
              // The left fade is drawn only once text has scrolled past the start, and the right
              // fade only while text remains past the right edge.
              if (offset > 1f) {
                drawRect(
                  brush = Brush.horizontalGradient(
                    colorStops = arrayOf(0f to Color.Transparent, 1f to Color.Black),
                    startX = 0f,
                    endX = fade,
                  ),
                  topLeft = Offset.Zero,
                  size = Size(fade, size.height),
                  blendMode = BlendMode.DstIn,
                )
              }
              if (offset < lyricWidth.intValue - rowWidth.intValue - 1f) {
                drawRect(
                  brush = Brush.horizontalGradient(
                    colorStops = arrayOf(0f to Color.Black, 1f to Color.Transparent),
                    startX = size.width - fade,
                    endX = size.width,
                  ),
                  topLeft = Offset(size.width - fade, 0f),
                  size = Size(fade, size.height),
                  blendMode = BlendMode.DstIn,
                )
              }
            }
        }
      ),
    contentAlignment = Alignment.CenterStart,
  ) {
    // Unbounded wrapping lets the line measure its full width, which onTextLayout stores in
    // lyricWidth.
    if (activeText != null && activeLine.isNotEmpty()) {
      Text(
        text = visibleText,
        color = color,
        fontSize = 10.sp,
        maxLines = 1,
        overflow = TextOverflow.Clip,
        softWrap = false,
        modifier = Modifier
          .wrapContentWidth(align = Alignment.Start, unbounded = true)
          .graphicsLayer {
            // The offset is worked out inside the layer block, so frame clock updates re-run only
            // this block. The line enters 3 dp low and rises as it fades in.
            val scroll = if (lyricWidth.intValue > rowWidth.intValue && rowWidth.intValue > 0) {
              miniLyricScrollOffsetPx(
                textWidthPx = lyricWidth.intValue,
                containerWidthPx = rowWidth.intValue,
                sungFraction = activeText.sungFraction(lyricSourceSec(presentationClockMs.longValue)),
              )
            } else {
              0f
            }
            translationX = -scroll
            alpha = lineProgress.value
            translationY = 3.dp.toPx() * (1f - lineProgress.value)
          },
        onTextLayout = { result -> lyricWidth.intValue = result.size.width },
      )
    } else {
      // The artist or fallback text is ellipsized instead of scrolled and uses the same
      // line-change animation.
      Text(
        text = visibleText,
        color = color,
        fontSize = 10.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier
          .fillMaxWidth()
          .graphicsLayer {
            alpha = lineProgress.value
            translationY = 3.dp.toPx() * (1f - lineProgress.value)
          },
      )
    }
  }
}
