/*
 * Draws a fixed-height preview panel for a settings page and lays control buttons over it. The
 * panel height comes from the layout's preview style and the viewport, and is used both for the
 * Box and as the node's min for SettingsPreview. Each layout child that refers to a known control
 * becomes an overlay, placed by its overlay style, and a tap sends that control's action through
 * the same callback.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
internal fun SettingsLayoutPreview(
    node: TySettingNode,
    layout: SettingsLayoutNode,
    controls: Map<String, TySettingNode>,
    theme: TyPanelTheme,
    modifier: Modifier,
    action: (String, String, Double) -> Unit,
) {
    val density = LocalDensity.current
    val viewport = LocalSettingsPreviewViewport.current
    // viewport.bottom is in pixels, so converting through density gives dp that the fractions
    // below can mix with dp constants.
    val viewportHeightDp = with(density) { viewport.bottom.toDp().value }
    // On a 900 dp viewport, "theme" gives 414 and "stage" gives 288. On a 500 dp viewport, "theme"
    // is raised to 300 (230 before clamping) and "stage" to 180 (160 before clamping).
    val previewHeightDp = when (layout.style.preview) {
        "theme" -> (viewportHeightDp * 0.46f).coerceIn(300f, 460f)
        "stage" -> (viewportHeightDp * 0.32f).coerceIn(180f, 300f)
        "offset" -> 132f
        else -> 240f
    }
    Box(
        modifier.fillMaxWidth().height(previewHeightDp.dp).clip(RoundedCornerShape(28.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // The preview is drawn first so the overlays, added after it in the Box, sit on top of it.
        SettingsPreview(node.copy(min = previewHeightDp), action)
        // A child whose ref has no entry in controls is skipped.
        layout.children.forEach { child ->
            val control = controls[child.ref] ?: return@forEach
            // Layered overlays are bands over the preview with 24 dp corners and no icon. All
            // other overlays are 40 dp round buttons with a dark fill and a faint border.
            val layered = child.style.overlay in setOf("background", "visualizer", "subtitle")
            // Position and size come first, so clipping and background apply to the placed area.
            // "theme-pause" sits top-right, and any unknown style falls to bottom-right.
            Box(
                Modifier
                    .then(
                        when (child.style.overlay) {
                            "subtitle" -> Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 24.dp).height((previewHeightDp * 0.18f).dp).align(Alignment.BottomCenter)
                            "background" -> Modifier.fillMaxWidth().padding(start = 16.dp, top = 16.dp, end = 16.dp).height((previewHeightDp * 0.20f).dp).align(Alignment.TopCenter)
                            "visualizer" -> Modifier.fillMaxWidth(0.80f).padding(top = (previewHeightDp * 0.28f).dp).height((previewHeightDp * 0.48f).dp).align(Alignment.TopCenter)
                            "theme-pause" -> Modifier.align(Alignment.TopEnd).padding(16.dp).size(40.dp)
                            else -> Modifier.align(Alignment.BottomEnd).padding(16.dp).size(40.dp)
                        },
                    )
                    .clip(RoundedCornerShape(if (layered) 24.dp else 999.dp))
                    .then(
                        if (layered) Modifier else {
                            val shape = RoundedCornerShape(999.dp)
                            Modifier.background(Color.Black.copy(alpha = 0.45f)).border(1.dp, Color.White.copy(alpha = 0.15f), shape)
                        },
                    )
                    .semantics { contentDescription = control.title }
                    .chromeClickable(!control.disabled) { action(TySettingEvent.action(control.action), "", 0.0) },
                contentAlignment = Alignment.Center,
            ) {
                // Uses "pause" when the child's subtree holds no icon node.
                if (!layered) PageIcon(iconOf(child) ?: "pause", Color.White, Modifier.size(17.dp))
            }
        }
    }
}

// First icon found in the node's subtree, depth-first.
private fun iconOf(node: SettingsLayoutNode): String? =
    if (node.kind == "icon") node.icon else node.children.firstNotNullOfOrNull(::iconOf)
