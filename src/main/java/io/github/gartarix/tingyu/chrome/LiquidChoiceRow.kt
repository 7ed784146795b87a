/*
 * Renders a row of equal-width tappable labels over a rounded card-coloured track, with an accent
 * pill behind the selected one. The selected index drives an animated float that the drawBehind
 * lambda reads to place the pill. Each label's click reports its index through onPick. The caller
 * owns selected and must pass the new value back for the pill to move. Reduced motion swaps the
 * spring for a snap.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 互斥选择行：圆角轨道上的选中滑块随选中项平移，选中项文字高亮。
 * 减弱动效时滑块直接跳到位。
 */
@Composable
internal fun LiquidChoiceRow(
    labels: List<String>,
    selected: Int,
    theme: TyPanelTheme,
    onPick: (Int) -> Unit,
) {
    val reduced = LocalLiquidReduced.current
    // The target is the index itself, so values between indices during the animation place the
    // pill between segments; going from 0 to 2, for example, passes through 1.3.
    val position = animateFloatAsState(
        targetValue = selected.toFloat(),
        animationSpec = if (reduced) snap() else spring(TingYuMotion.SpringDamping, stiffness = TingYuMotion.SpringStiffness),
        label = "choice-position",
    )
    val trackShape = RoundedCornerShape(12.dp)
    val pillStroke = 1.dp
    // 在绘制阶段读取动画值，滑块移动时无需重组
    val onDraw = remember(labels, position, theme) {
        { scope: DrawScope ->
            if (labels.isNotEmpty()) {
                // Size here is the area inside the 3 dp padding, since drawBehind comes after
                // padding; three labels over 300 px give 100 px segments, and position 1.5 puts
                // the pill's left edge at 150 px.
                val width = scope.size.width / labels.size
                val pillHeight = scope.size.height
                val pillLeft = position.value * width
                scope.drawRoundRect(
                    color = theme.accent.copy(alpha = 0.16f),
                    topLeft = Offset(pillLeft, 0f),
                    size = Size(width, pillHeight),
                    cornerRadius = CornerRadius(with(scope) { 10.dp.toPx() }),
                )
                // Outline pass with the same geometry as the fill; the stroke is centred on the
                // edge, so half its width falls outside the pill.
                scope.drawRoundRect(
                    color = theme.accent.copy(alpha = 0.45f),
                    topLeft = Offset(pillLeft, 0f),
                    size = Size(width, pillHeight),
                    cornerRadius = CornerRadius(with(scope) { 10.dp.toPx() }),
                    style = Stroke(with(scope) { pillStroke.toPx() }),
                )
            }
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(trackShape)
            .background(theme.card)
            .padding(3.dp)
            .drawBehind(onDraw),
        verticalAlignment = Alignment.Top,
    ) {
        labels.forEachIndexed { index, label ->
            val itemClick = remember(onPick, index) { { onPick(index) } }
            val segmentModifier = Modifier.weight(1f).chromeClickable(corner = 10.dp, onClick = itemClick)
            val itemModifier = segmentModifier.padding(vertical = 9.dp)
            val itemAlignment = Alignment.Center
            Box(
                modifier = itemModifier,
                contentAlignment = itemAlignment,
            ) {
                // Text colour switches at once on the new selected value, ahead of the pill, which
                // may still be animating.
                val itemColor = if (index == selected) theme.accent else theme.muted
                Text(
                    label,
                    color = itemColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}
