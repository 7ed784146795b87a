/*
 * Renders audio-quality badges for the minimal UI. visualOf maps each QualityLevel to a fixed
 * colour set, a glyph kind and three labels. MinimalQualityBadge picks the label and dimensions
 * from a QualityBadgeSize and draws a pill-shaped chip. Only for sizes that allow icons does it
 * also add a glyph, which QualityBadgeGlyph draws on a Canvas. MinimalQualityBadgeText is a
 * lighter text-only path with its own short label table, tinted by blending the level's icon
 * colour with the current interface palette.
 */
package io.github.gartarix.tingyu.minimal.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.gartarix.tingyu.chrome.LocalInterfacePalette

/** 音质徽章 · 尺寸档位。 */
enum class QualityBadgeSize(
  val heightDp: Int,
  val padH: Int,
  val iconDp: Int,
  val gap: Int,
  val textSize: Int,
  val useIcon: Boolean,
) {
  /** 全 Badge：高 18 / padH 7 / icon 10 / gap 3 / text 10 / 显示图标。 */
  FULL(18, 7, 10, 3, 10, true),
  /** 紧凑：高 16 / padH 5 / 无图标 / text 9。 */
  COMPACT(16, 5, 0, 0, 9, false),
  /** 微型：高 14 / padH 5 / 无图标 / text 9。 */
  MICRO(14, 5, 0, 0, 9, false),
}

/**
 * iconColor is kept apart from text so a level can tint its glyph differently from its label.
 */
private data class QualityBadgeVisual(
  val bg: Color,
  val border: Color,
  val text: Color,
  val iconColor: Color,
  val glyph: QualityGlyph,
  val fullLabel: String,
  val compactLabel: String,
  val microLabel: String,
)

private enum class QualityGlyph { NONE, BARS, SPARKLE, DISC, SWIRL }

/**
 * The when has no else branch, so a new QualityLevel entry will not compile until it gets a visual
 * here.
 */
private fun visualOf(level: QualityLevel): QualityBadgeVisual = when (level) {
  QualityLevel.STANDARD -> QualityBadgeVisual(
    bg = Color(0xFF34383D),
    border = Color(0xFF747B82),
    text = Color(0xFFE6E8E9),
    iconColor = Color(0xFFE6E8E9),
    glyph = QualityGlyph.NONE,
    fullLabel = "标准音质",
    compactLabel = "标准",
    microLabel = "标准",
  )
  QualityLevel.HQ -> QualityBadgeVisual(
    bg = Color(0xFF222E3C),
    border = Color(0xFF7092B4),
    text = Color(0xFF98AEC5),
    iconColor = Color(0xFF98AEC5),
    glyph = QualityGlyph.BARS,
    fullLabel = "HQ · 高品质",
    compactLabel = "HQ",
    microLabel = "HQ",
  )
  QualityLevel.FLAC -> QualityBadgeVisual(
    bg = Color(0xFF282428),
    border = Color(0xFFB99A66),
    text = Color(0xFFE1BE85),
    iconColor = Color(0xFFE1BE85),
    glyph = QualityGlyph.BARS,
    fullLabel = "FLAC · 无损",
    compactLabel = "FLAC",
    microLabel = "FLAC",
  )
  // From here on, iconColor differs from text so the glyph stands out from the label; the earlier
  // levels use one colour for both.
  QualityLevel.HIRES -> QualityBadgeVisual(
    bg = Color(0xFF27273F),
    border = Color(0xFF47476D),
    text = Color(0xFFDBDAF1),
    iconColor = Color(0xFFBCB9FF),
    glyph = QualityGlyph.SPARKLE,
    fullLabel = "Hi-Res",
    compactLabel = "Hi-Res",
    microLabel = "Hi-Res",
  )
  QualityLevel.MASTER -> QualityBadgeVisual(
    bg = Color(0xFF38252D),
    border = Color(0xFFBE8B8E),
    text = Color(0xFFF7F0F0),
    iconColor = Color(0xFFD2B0B2),
    glyph = QualityGlyph.DISC,
    fullLabel = "臻品母带",
    compactLabel = "母带",
    microLabel = "母带",
  )
  QualityLevel.SPATIAL -> QualityBadgeVisual(
    bg = Color(0xFF1C3436),
    border = Color(0xFF6EA9A7),
    text = Color(0xFFECF3F3),
    iconColor = Color(0xFF9AD4CB),
    glyph = QualityGlyph.SWIRL,
    fullLabel = "空间音频",
    compactLabel = "空间",
    microLabel = "空间",
  )
}

/**
 * 音质徽章 Composable——三档尺寸渲染同一套词汇：
 * - FULL：完整文案，带图标。
 * - COMPACT：简短文案，无图标。
 * - MICRO：简短文案，无图标，最小高度。
 *
 * 背景 / 文字 / 边框 / 图标色按 [QualityLevel] 不同。
 */
@Composable
fun MinimalQualityBadge(
  level: QualityLevel,
  size: QualityBadgeSize = QualityBadgeSize.FULL,
  modifier: Modifier = Modifier,
  labelOverride: String? = null,
) {
  val visual = visualOf(level)
  // A 50 percent corner on the chip's shorter side gives a full pill; at FULL height 18dp that is
  // a 9dp radius.
  val shape = remember(size) { RoundedCornerShape(50) }
  // COMPACT and MICRO read separate fields even though every level currently gives them the same
  // text, so the two can diverge without changing this code.
  val baseLabel = when (size) {
    QualityBadgeSize.FULL -> visual.fullLabel
    QualityBadgeSize.COMPACT -> visual.compactLabel
    QualityBadgeSize.MICRO -> visual.microLabel
  }
  // 仅 FLAC 级别可用 labelOverride 替换默认文案；其他级别保持默认 label。
  val label = if (level == QualityLevel.FLAC && !labelOverride.isNullOrBlank()) labelOverride else baseLabel
  // Background and border come before padding, so they fill the whole chip while only the icon and
  // text are inset by padH.
  Row(
    modifier = modifier
      .height(size.heightDp.dp)
      .background(visual.bg, shape)
      .border(1.dp, visual.border, shape)
      .padding(horizontal = size.padH.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Only FULL has useIcon and a nonzero iconDp, and STANDARD's NONE glyph keeps even a FULL
    // standard badge text-only.
    if (size.useIcon && size.iconDp > 0 && visual.glyph != QualityGlyph.NONE) {
      if (visual.glyph == QualityGlyph.BARS) {
        QualityBadgeGlyph(
          glyph = QualityGlyph.BARS,
          color = visual.iconColor,
          modifier = Modifier.size(size.iconDp.dp),
        )
      } else {
        QualityBadgeGlyph(
          glyph = visual.glyph,
          color = visual.iconColor,
          modifier = Modifier.size(size.iconDp.dp),
        )
      }
      // The gap is added only together with an icon, so text-only chips begin right after the
      // horizontal padding.
      Spacer(modifier = Modifier.width(size.gap.dp))
    }
    Text(
      text = label,
      color = visual.text,
      fontSize = size.textSize.sp,
      fontWeight = FontWeight.Medium,
      maxLines = 1,
    )
  }
}

/**
 * 仅文字 Badge（无 chip 容器，无图标，无边框）。
 * 文字颜色取图标色与界面 muted 色的中间值，字号 9sp。
 */
@Composable
fun MinimalQualityBadgeText(level: QualityLevel, modifier: Modifier = Modifier) {
  val visual = visualOf(level)
  val palette = LocalInterfacePalette.current
  // Each channel is mixed halfway; since the palette comes from a CompositionLocal, the colour
  // follows palette changes on recomposition.
  val color = lerp(visual.iconColor, palette.muted, 0.5f)
  Text(
    text = textLabel(level),
    modifier = modifier,
    color = color,
    fontSize = 9.sp,
    fontWeight = FontWeight.SemiBold,
    maxLines = 1,
  )
}

/**
 * This table is separate from the visuals: FLAC reads 无损 here but FLAC on the chip, and
 * labelOverride has no effect on this path.
 */
private fun textLabel(level: QualityLevel): String = when (level) {
  QualityLevel.STANDARD -> "标准"
  QualityLevel.HQ -> "HQ"
  QualityLevel.FLAC -> "无损"
  QualityLevel.HIRES -> "Hi-Res"
  QualityLevel.MASTER -> "母带"
  QualityLevel.SPATIAL -> "空间"
}

@Composable
private fun QualityBadgeGlyph(
  glyph: QualityGlyph,
  color: Color,
  modifier: Modifier,
) {
  // Returning before Canvas means no drawing node is composed for NONE.
  if (glyph == QualityGlyph.NONE) return
  Canvas(modifier = modifier) {
    // Shapes are laid out on a 16-unit square sized by the shorter side; with the 10dp FULL icon,
    // u is 0.625dp.
    val u = size.minDimension / 16f
    when (glyph) {
      QualityGlyph.BARS -> {
        val xs = listOf(3.7f, 7.85f, 12f, 16.15f, 20.3f)
        val heights = listOf(3.2f, 8f, 14.2f, 8f, 3.2f)
        val barW = 1.9f * u
        for (i in xs.indices) {
          // Bar offsets from x = 12 on the 24-unit grid are scaled by 0.8 around the 16-unit
          // centre 8u. For example, the first bar lands at 8 - 8.3 × 0.8 = 1.36u.
          val x = u * 8f + (xs[i] - 12f) * u * 0.8f
          // Each bar is centred on 8u; the middle bar runs from 0.9u to 15.1u, and round caps
          // extend each end by half of barW.
          val h = heights[i] * u
          drawLine(
            color = color,
            start = Offset(x, 8f * u - h / 2f),
            end = Offset(x, 8f * u + h / 2f),
            strokeWidth = barW,
            cap = StrokeCap.Round,
          )
        }
      }
      QualityGlyph.SPARKLE -> {
        // A four-pointed star with tips at (8,1.4), (14.4,8), (8,14.6) and (1.6,8) in units; the
        // control points bow toward the centre, pinching the sides inward.
        val path = Path().apply {
          moveTo(8f * u, 1.4f * u)
          cubicTo(8.8f * u, 4.6f * u, 9.9f * u, 5.8f * u, 14.4f * u, 8f * u)
          cubicTo(9.9f * u, 10.2f * u, 8.8f * u, 11.4f * u, 8f * u, 14.6f * u)
          cubicTo(7.2f * u, 11.4f * u, 6.1f * u, 10.2f * u, 1.6f * u, 8f * u)
          cubicTo(6.1f * u, 5.8f * u, 7.2f * u, 4.6f * u, 8f * u, 1.4f * u)
          close()
        }
        drawPath(path, color = color)
      }
      QualityGlyph.DISC -> {
        // Circles default to the canvas centre; the stroke straddles radius 5.9u, covering 5.15u
        // to 6.65u and leaving a clear band around the 2.2u dot.
        val ringStroke = 1.5f * u
        drawCircle(
          color = color,
          radius = 5.9f * u,
          style = Stroke(width = ringStroke),
        )
        drawCircle(color = color, radius = 2.2f * u)
      }
      QualityGlyph.SWIRL -> {
        val w = 1.4f * u
        drawCircle(
          color = color,
          radius = 5.9f * u,
          style = Stroke(width = w),
        )
        // The 55% alpha inner ring sits between the full-strength outer ring and the centre dot.
        drawCircle(
          color = color.copy(alpha = 0.55f),
          radius = 3.1f * u,
          style = Stroke(width = w),
        )
        drawCircle(color = color, radius = 1.15f * u)
      }
      // This branch keeps the when exhaustive; NONE never reaches here because of the early
      // return.
      QualityGlyph.NONE -> Unit
    }
  }
}
