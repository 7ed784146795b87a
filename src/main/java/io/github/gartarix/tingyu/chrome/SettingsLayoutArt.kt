/*
 * Draws a layout node's SVG in Compose, tinted with the theme's text color and scaled to the full
 * canvas size.
 */
package io.github.gartarix.tingyu.chrome

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb

@Composable
internal fun SettingsLayoutArt(node: SettingsLayoutNode, theme: TyPanelTheme, modifier: Modifier) {
    // Masking off the alpha byte leaves six hex digits of RGB; for example, 0xff336699 becomes
    // #336699.
    val color = "#%06x".format(theme.text.toArgb() and 0xffffff)
    val vector = remember(node.svg, color) { NativeSettingsSvg(node.svg, color) }
    val paint = remember { Paint(Paint.ANTI_ALIAS_FLAG) }
    Canvas(modifier) {
        vector.draw(drawContext.canvas.nativeCanvas, SettingRect(0f, 0f, size.width, size.height), 1f, paint)
    }
}
