/*
 * Draws a horizontally scrollable strip of tabs from `section.items`, with the selected tab marked
 * by a highlight drawn behind the row. As each tab is placed it records its left offset and width
 * in `frames`. The selected tab's frame feeds two animated values that set where the highlight is
 * drawn. A `LaunchedEffect` scrolls the strip so that frame stays visible. The `search` and
 * `underline` flags choose between a plain pill, a bordered pill over per-tab backgrounds, or a
 * 2dp underline, and tapping a tab calls `action` with the item's action, an empty string and 0.0.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

@Composable
fun NativeSourceTabs(
    section: NativePageSection,
    modifier: Modifier = Modifier,
    search: Boolean = false,
    underline: Boolean = false,
    action: (String, String, Double) -> Unit
) {
    val scroll = rememberScrollState()
    val width = remember { mutableIntStateOf(0) }
    // Entries are keyed by item index and hold (x, width) in pixels. The map is rebuilt whenever
    // the list of item ids changes, so offsets measured for earlier items are not reused for new
    // ones.
    val frames = remember(section.items.map { it.id }) {
        mutableStateMapOf<Int, Pair<Float, Float>>()
    }
    // This is -1 when no item is selected. `frames[-1]` is then null, both animations head to 0f,
    // and the `index >= 0` checks skip the highlight.
    val index = section.items.indexOfFirst { it.selected }
    val frame = frames[index]
    val reduced = LocalLiquidReduced.current
    // With reduced motion, `snap` moves the highlight and the scroll in one jump instead of
    // springing.
    val spec = if (reduced) snap<Float>() else spring<Float>(dampingRatio = TingYuMotion.SpringDamping, stiffness = TingYuMotion.SpringStiffness)
    val selected by animateFloatAsState(frame?.first ?: 0f, spec, label = "source-selection-left")
    val selectedWidth by animateFloatAsState(frame?.second ?: 0f, spec, label = "source-selection-width")
    val density = LocalDensity.current
    val edge = with(density) { 6.dp.toPx() }
    val palette = LocalInterfacePalette.current

    // Scroll the selected tab into view, keeping a small margin from the edges.
    LaunchedEffect(index, frame, width.intValue) {
        val selectedFrame = frame
        if (selectedFrame != null && width.intValue > 0) {
            val first = selectedFrame.first
            val last = selectedFrame.first + selectedFrame.second
            // For example, with viewport 300, scroll 100 and edge 6, a tab at 380 that is 60 wide
            // ends at 440, which is past 394. The target becomes 440 - 300 + 6 = 146, leaving the
            // tab's right edge 6px inside the view. The left check runs first, so a tab wider than
            // the viewport aligns by its left edge.
            val target = when {
                first < scroll.value + edge -> first - edge
                last > scroll.value + width.intValue - edge -> last - width.intValue + edge
                else -> null
            }
            if (target != null) {
                // The first tab sits at 0, so `first - edge` would be -6. That is clamped to 0.
                val x = target.roundToInt().coerceAtLeast(0)
                if (reduced) scroll.scrollTo(x) else scroll.animateScrollTo(x)
            }
        }
    }

    // The viewport width is stored in pixels. The scroll effect does nothing until this is above
    // zero.
    Box(modifier.fillMaxWidth().onSizeChanged { width.intValue = it.width }) {
        Box(
            Modifier
                .horizontalScroll(scroll)
                .drawBehind {
                    // `drawBehind` comes after `horizontalScroll`, so it draws in scrolled content
                    // coordinates, the same space as the recorded frames. Highlights therefore
                    // move with the tabs.
                    if (search) frames.values.forEach { item ->
                        drawRoundRect(
                            palette.subtle,
                            Offset(item.first, 0f),
                            Size(item.second, size.height),
                            CornerRadius(size.height / 2f)
                        )
                    }
                    // In underline style, a 2dp accent bar sits on the bottom edge under the
                    // selected tab.
                    if (index >= 0 && selectedWidth > 0f && underline) drawRoundRect(
                        palette.accent,
                        Offset(selected, size.height - 2.dp.toPx()),
                        Size(selectedWidth, 2.dp.toPx())
                    )
                    // In the other styles, the selected tab gets a fully rounded pill. Search
                    // style also gets a 1dp border.
                    if (index >= 0 && selectedWidth > 0f && !underline) {
                        drawRoundRect(
                            palette.directorySelected,
                            Offset(selected, 0f),
                            Size(selectedWidth, size.height),
                            CornerRadius(size.height / 2f)
                        )
                        if (search) drawRoundRect(
                            palette.selectedBorder,
                            Offset(selected, 0f),
                            Size(selectedWidth, size.height),
                            CornerRadius(size.height / 2f),
                            style = Stroke(1.dp.toPx())
                        )
                    }
                }
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(
                    when {
                        // Underline tabs touch each other, while the pill styles keep a gap
                        // between tabs.
                        underline -> 0.dp
                        search -> 8.dp
                        else -> 6.dp
                    }
                )
            ) {
                section.items.forEachIndexed { itemIndex, item ->
                    Box(
                        Modifier
                            .height(if (underline) 46.dp else 36.dp)
                            .widthIn(min = if (underline) 64.dp else 0.dp)
                            .onPlaced {
                                // The position is relative to the Row, which starts at the scroll
                                // content's origin. This is rewritten on every placement, so the
                                // highlight and scroll target follow layout changes.
                                frames[itemIndex] = it.positionInParent().x to it.size.width.toFloat()
                            }
                            .chromeClickable(
                                enabled = !item.disabled,
                                corner = 999.dp
                            ) { action(item.action, "", 0.0) }
                            .padding(horizontal = if (underline) 8.dp else if (search) 14.dp else 18.dp),
                        Alignment.Center
                    ) {
                        // Selection is shown through colour in every style. Only underline style
                        // also switches to semibold.
                        Text(
                            item.title,
                            color = if (item.selected) pageAccent else pageMuted,
                            fontSize = if (search) 13.sp else 14.sp,
                            fontWeight = if (underline && item.selected) FontWeight.SemiBold else FontWeight.Normal
                        )
                    }
                }
            }
        }
        // Edge fades; the leading one only shows once the strip has been scrolled.
        Box(
            Modifier
                .height(if (underline) 46.dp else 36.dp)
                .width(18.dp)
                .align(Alignment.CenterStart)
                .graphicsLayer { alpha = if (scroll.value > 1) 1f else 0f }
                .background(Brush.horizontalGradient(listOf(palette.directoryFade, Color.Transparent)))
        )
        // Unlike the leading fade, the trailing fade is always drawn, whatever the scroll
        // position.
        Box(
            Modifier
                .height(if (underline) 46.dp else 36.dp)
                .width(18.dp)
                .align(Alignment.CenterEnd)
                .background(Brush.horizontalGradient(listOf(Color.Transparent, palette.directoryFade)))
        )
    }
}
