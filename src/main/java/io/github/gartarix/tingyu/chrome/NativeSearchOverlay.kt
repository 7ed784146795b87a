/*
 * Draws a search bar that grows from a start rectangle into a pill pinned just below the safe
 * area, and shrinks back, all driven by one animated progress value. NativeSearchOverlay works out
 * the start rectangle and then scales and moves a single graphics layer toward the pill.
 * NativeSearchBarRow holds the input and the dismiss label. SearchBarSurface gives the input its
 * rounded, bordered backing. The origin rectangle comes from pageAnchor and anchorInPage, measured
 * against the window position that pageOrigin reports, so both must be taken from the same page
 * container.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import kotlin.math.roundToInt

/**
 * Used both as the pill's layout height and as the divisor for scaleY, so the morph ends at
 * exactly this height.
 */
val NativeSearchBarHeight = 46.dp

// 锚点 → 页面容器坐标（相对 pageOrigin）。
fun anchorInPage(anchor: LayoutCoordinates, pageOrigin: Offset): Rect =
  Rect(offset = anchor.positionInWindow() - pageOrigin, size = anchor.size.toSize())

/**
 * 搜索覆层容器：把同一棵节点沿「起点框 ⇄ 顶部药丸」形变出 / 入。
 * section=null 时整层不渲染。
 */
@Composable
fun NativeSearchOverlay(
  visible: Boolean,
  section: NativePageSection?,
  action: (String, String, Double) -> Unit,
  safeTop: Dp,
  // 形变起点（容器坐标）；null 则按容器宽度 0.92 倍、药丸上方 24dp 处起形变
  origin: Rect?,
  inset: Dp = 14.dp,
  onClosed: () -> Unit = {},
  // 覆层主动关闭意图（取消按钮）；onClosed 仍只在收起动画走完后回报
  onRequestClose: () -> Unit = {},
  dismissLabel: String = "取消",
) {
  // Returning here renders nothing and starts no effects, so a null section never reports
  // onClosed.
  if (section == null) return
  val density = LocalDensity.current
  val fullHeightPx = with(density) { NativeSearchBarHeight.toPx() }
  val insetPx = with(density) { inset.toPx() }
  // The pill's top edge in pixels. For example, safeTop 24dp at density 2 gives 48 + 12 = 60px.
  val topPx = with(density) { safeTop.toPx() + 6.dp.toPx() }
  // 容器实测宽度（px），供形变缩放换算
  var containerWidth by remember { mutableFloatStateOf(1f) }
  // progress 双向形变：中途反转自然续上。
  val progress by animateFloatAsState(
    targetValue = if (visible) 1f else 0f,
    animationSpec = tween(
      durationMillis = 280,
      easing = CubicBezierEasing(0.2f, 0.8f, 0.2f, 1f),
    ),
    label = "native-search-morph",
  )
  // 收起动画基本走完（progress < 0.02）才回报 onClosed，每次打开只报一次。
  var closedReported by remember { mutableStateOf(false) }
  // Without everVisible, the first composition with visible=false and progress 0 would report
  // onClosed even though the overlay never opened.
  var everVisible by remember { mutableStateOf(false) }
  // Keying on progress restarts this effect on every animation frame, so the close check runs once
  // progress falls below 0.02.
  LaunchedEffect(visible, progress) {
    if (visible) {
      everVisible = true
      closedReported = false
    } else if (everVisible && !closedReported && progress < 0.02f) {
      closedReported = true
      onClosed()
    }
  }
  // 打开时等过一帧布局再申请焦点；关闭时清焦。
  val requester = remember { FocusRequester() }
  val focusManager = LocalFocusManager.current
  LaunchedEffect(visible) {
    // Waiting one frame lets the input attach before focus is requested. runCatching absorbs the
    // failure if the requester is still unattached.
    if (visible) withFrameNanos { }
    if (visible) runCatching { requester.requestFocus() } else focusManager.clearFocus()
  }
  val t = progress.coerceIn(0f, 1f)
  // With no origin, the start box is inset-aligned and sits 24dp above the pill.
  val startLeft = origin?.left ?: insetPx
  val startTop = origin?.top ?: (topPx - with(density) { 24.dp.toPx() })
  // The 1px floor keeps scale and division away from zero. For example, with no origin and
  // containerWidth 360, the start width is 331.2.
  val startWidth = (origin?.width ?: (containerWidth * 0.92f)).coerceAtLeast(1f)
  val startHeight = (origin?.height ?: fullHeightPx).coerceAtLeast(1f)
  // 药丸定位：安全区下方 6dp，左右留 inset
  Box(
    Modifier
      .fillMaxWidth()
      .height(NativeSearchBarHeight)
      .offset { IntOffset(0, topPx.roundToInt()) }
      .padding(horizontal = inset),
  ) {
    // This measures the padded pill width. It reads 1f until the first layout, so the first frame
    // may be mis-scaled.
    Box(
      Modifier
        .fillMaxSize()
        .onGloballyPositioned { containerWidth = it.size.width.toFloat().coerceAtLeast(1f) }
        // 按 progress 从起点框插值到药丸的位置与尺寸，后段渐显
        .graphicsLayer {
          // Scaling from the top-left corner lets the translation place that corner on the start
          // rectangle's corner.
          transformOrigin = TransformOrigin(0f, 0f)
          val width = lerp(startWidth, containerWidth, t).coerceAtLeast(1f)
          val height = lerp(startHeight, fullHeightPx, t).coerceAtLeast(1f)
          // For example, startWidth 180, containerWidth 360 and t = 0.5 give a width of 270 and a
          // scaleX of 0.75.
          scaleX = width / containerWidth
          scaleY = height / fullHeightPx
          // The translation is measured from the pill's own resting position. At t = 0 the left
          // edge lands on startLeft, and at t = 1 the translation is 0.
          translationX = lerp(startLeft, insetPx, t) - insetPx
          translationY = lerp(startTop, topPx, t) - topPx
          // The layer stays invisible until t = 0.35. At t = 0.675 alpha is 0.5, and at t = 1 it
          // is fully opaque.
          alpha = ((t - 0.35f) / 0.65f).coerceIn(0f, 1f)
        },
    ) {
      TyTopGlassForeground {
        // Inside the overlay the input is never passive. autoFocus follows visible, so actions
        // pass through only while the overlay is open.
        NativeSearchBarRow(
          section = section,
          action = action,
          focus = requester,
          autoFocus = visible,
          onRequestClose = onRequestClose,
          dismissLabel = dismissLabel,
          disableInactiveInput = false,
        )
      }
    }
  }
}

// 搜索栏行：输入框 + 取消按钮
@Composable
fun NativeSearchBarRow(
  section: NativePageSection,
  action: (String, String, Double) -> Unit,
  focus: FocusRequester,
  autoFocus: Boolean,
  onRequestClose: () -> Unit,
  dismissLabel: String = "取消",
  disableInactiveInput: Boolean = true,
) {
  val focusManager = LocalFocusManager.current
  Row(
    Modifier.fillMaxSize(),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The weight gives the input all the width left after the spacer and dismiss label.
    Box(Modifier.weight(1f)) {
      // disableInactiveInput 时，非激活态不转发输入动作
      val guard = remember(disableInactiveInput, autoFocus, action) {
        { id: String, text: String, t: Double ->
          if (!disableInactiveInput || autoFocus) action(id, text, t)
        }
      }
      // passive is true in exactly the state where guard drops actions, which is
      // disableInactiveInput set and autoFocus false.
      SearchBarSurface(
        section,
        guard,
        focus = focus,
        autoFocus = autoFocus,
        passive = disableInactiveInput && !autoFocus,
      )
    }
    Spacer(Modifier.width(10.dp))
    // The label is clickable under the same condition that lets guard forward input.
    Text(
      dismissLabel,
      Modifier
        .chromeClickable(
          autoFocus || !disableInactiveInput,
        ) {
          // 取消：清焦并发出关闭意图
          focusManager.clearFocus()
          // This only signals intent. The owner must set visible to false, which starts the
          // collapse and later leads to onClosed.
          onRequestClose()
        }
        .padding(horizontal = 4.dp, vertical = 8.dp),
      color = pageMuted,
      fontSize = 13.sp,
    )
  }
}

/**
 * Colours come from LocalInterfacePalette. The 999dp corner radius exceeds half of any bar height,
 * which gives fully rounded ends.
 */
@Composable
private fun SearchBarSurface(
  section: NativePageSection,
  action: (String, String, Double) -> Unit,
  focus: FocusRequester,
  autoFocus: Boolean,
  // 非激活态把输入框钝化
  passive: Boolean = false,
) {
  val palette = LocalInterfacePalette.current
  // 极淡填充 + 1px 焦点环 + 全圆角，深浅由调色板决定
  Box(
    Modifier
      .fillMaxSize()
      .background(palette.searchSubtle, RoundedCornerShape(999.dp))
      .border(1.dp, palette.searchFocus, RoundedCornerShape(999.dp)),
  ) {
    NativePageInput(section, action, true, focus, autoFocus, true, passive = passive)
  }
}

// 页面容器坐标基准，供徽章 / 覆层锚点换算。
fun Modifier.pageOrigin(onChange: (Offset) -> Unit): Modifier =
  onGloballyPositioned { onChange(it.positionInWindow()) }

/**
 * The rectangle is only correct while pageOrigin is current. A stale origin shifts the morph's
 * start position.
 */
fun Modifier.pageAnchor(pageOrigin: Offset, onChange: (Rect) -> Unit): Modifier =
  onGloballyPositioned { onChange(anchorInPage(it, pageOrigin)) }

/**
 * Returns from at t = 0 and to at t = 1. The function does not clamp t, so callers pass t already
 * limited to the range 0 to 1.
 */
private fun lerp(from: Float, to: Float, t: Float): Float = from + (to - from) * t
