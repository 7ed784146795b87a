/*
 * Draws playback-mode and control icons on a Canvas. Each public composable resolves icon data
 * from its string key, caches it with remember keyed on that string, and passes it to one shared
 * renderer. The renderer draws filled paths first and stroked ones after, all in a single tint.
 */
package io.github.gartarix.tingyu.minimal.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.minDimension
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform

/** 模式图标主色：浅色 #2e8a74 / 深色 #6dbdad。 */
fun mintActive(light: Boolean): Color = Color(if (light) 0xFF2E8A74 else 0xFF6DBDAD)

/** 除 "order" 与 "off" 外的模式都视为激活。 */
fun modeIsActive(mode: String): Boolean = mode != "order" && mode != "off"

@Composable
fun PlaybackModeIcon(mode: String, tint: Color, modifier: Modifier) {
  // The lookup reruns only when mode changes; a new tint or modifier just redraws the cached icon.
  val icon = remember(mode) { ResolvedIcon(PlayerIcons.forMode(mode)) }
  PlayerVectorIcon(icon, tint, modifier)
}

@Composable
fun PlayerControlIcon(kind: String, tint: Color, modifier: Modifier) {
  val icon = remember(kind) { ResolvedIcon(PlayerIcons.forControl(kind)) }
  PlayerVectorIcon(icon, tint, modifier)
}

@Composable
private fun PlayerVectorIcon(icon: ResolvedIcon, tint: Color, modifier: Modifier) {
  Canvas(modifier) {
    // 图标路径按 24×24 视口绘制，按较短边缩放
    withTransform({
      // Both axes use the same factor, so a 48×30 canvas gives 30/24 = 1.25 and a 30×30 icon
      // pinned top-left, with the rest left blank.
      scale(
        scaleX = size.minDimension / 24f,
        scaleY = size.minDimension / 24f,
        pivot = Offset.Zero,
      )
    }) {
      icon.fill.forEach { drawPath(it, color = tint, style = Fill) }
      icon.stroke.forEach { (strokeWidth, paths) ->
        paths.forEach {
          // Stroke widths are in viewport units, so they scale with the paths.
          drawPath(it, color = tint, style = Stroke(strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
      }
    }
  }
}
