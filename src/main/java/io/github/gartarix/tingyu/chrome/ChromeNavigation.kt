/*
 * Draws a four-slot navigation bar on a glass background, with a selection pill that slides
 * between the slots. A LiquidNavMotion object holds the pill's fractional position, drag state and
 * press state. Taps, gestures and changes to the surface's selected index all feed that object,
 * and the pill offset, icon tint, icon scale and label colour read its value while drawing. The
 * glass exports one backdrop and the item row exports another, so the pill can render over both
 * combined. User choices go out through the action callback as a name and a number.
 */
package io.github.gartarix.tingyu.chrome

import android.graphics.drawable.BitmapDrawable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorProducer
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.backdrops.rememberCombinedBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import io.github.gartarix.tingyu.glass.GlassNavIcons
import kotlin.math.abs

@Composable
fun ChromeNavigation(s: ChromeSurface, backdrop: Backdrop, modifier: Modifier, action: (String, Double) -> Unit) {
    val ink = chromeColor(s.ink); val accent = chromeColor(s.accent); val tone = LocalInterfacePalette.current; val preset = ChromeGlassPresets.active()
    // The motion object is created once from the first selected index; later selection changes
    // reach it only through the effect below.
    val width = if (s.vertical) 28.dp else 32.dp; val scope = rememberCoroutineScope(); val motion = remember { LiquidNavMotion(scope, s.selected) }
    // These updated states let the long-lived gesture and click lambdas read the newest surface
    // and callback without being rebuilt.
    val latest = rememberUpdatedState(s); val action = rememberUpdatedState(action); val highlight = remember { LiquidNavHighlight() }
    val layer = rememberLayerBackdrop(); val puck = rememberLayerBackdrop(); val puckBackdrop = rememberCombinedBackdrop(layer, puck)
    // A negative selected index means nothing is selected, so the pill is not moved. The effect
    // reruns when either key changes.
    LaunchedEffect(s.selected, s.reducedMotion) { if (s.selected >= 0) motion.select(s.selected, s.reducedMotion) }
    // This acts only when the bar becomes disabled, and it settles any motion in progress back on
    // the current selection.
    LaunchedEffect(s.disabled) { if (s.disabled) motion.cancel(s.selected, s.reducedMotion) }
    BoxWithConstraints(modifier) {
        // The press point is passed only while press progress is above .001, so the glass ignores
        // an idle pointer. The glass's own backdrop is exported into layer.
        Box(Modifier.matchParentSize().chromeGlass(backdrop, s.light, width, preset, 1f, pressPoint = { motion.pointer.takeIf { motion.pressProgress > .001f } }, exportedBackdrop = layer))
        BoxWithConstraints(Modifier.fillMaxSize().padding(4.dp)) {
            val density = LocalDensity.current; val visibleItems = 4
            // For example, 320 px of width after padding gives 80 px per item. A motion value of
            // 1.5 then places the pill 120 px in, halfway between items 1 and 2.
            val itemSpan = with(density) { (if (s.vertical) maxHeight else maxWidth).toPx() / visibleItems }
            // The gestures read the selection through a lambda so they always see the latest
            // value. The row's content is exported into the puck backdrop.
            val interactive = Modifier.fillMaxSize().then(Modifier.liquidNavGestures(motion, s.vertical, itemSpan, s.disabled, s.reducedMotion, { latest.value.selected }) { name, value -> action.value(name, value) }).layerBackdrop(puck)
            val slot = if (s.vertical) Modifier.fillMaxWidth().height(maxHeight / visibleItems) else Modifier.fillMaxHeight().width(maxWidth / visibleItems)
            // How far the pill covers the item at [index], from 0 (away) to 1 (on it).
            fun weight(index: Int): Float = if (latest.value.selected < 0) 0f else (1 - abs(motion.value - index)).coerceIn(0f, 1f)
            val items: @Composable () -> Unit = {
                repeat(visibleItems) { index ->
                    val context = LocalContext.current; val iconSize = 23.dp; val iconPx = with(density) { iconSize.roundToPx() }
                    // The glyph reloads only when the index, theme or pixel size changes. load
                    // must return a BitmapDrawable for the cast to succeed.
                    val glyph = remember(index, s.light, iconPx) {
                        (GlassNavIcons.load(context, listOf("recommend", "library", "search", "settings")[index], false, s.light, iconPx) as BitmapDrawable).bitmap.asImageBitmap()
                    }
                    val labelColor = if (s.light) LocalInterfacePalette.current.muted else ink.copy(alpha = .82f)
                    val source = remember { MutableInteractionSource() }
                    // This uses the target index, not the animated value, so semantics report the
                    // destination immediately.
                    val isSelected = motion.targetIndex == index && s.selected >= 0
                    val itemSlot = Modifier.then(if (s.vertical) Modifier.fillMaxWidth().height(maxHeight / visibleItems) else Modifier.width(maxWidth / visibleItems).fillMaxHeight())
                    // A tap moves the pill first, then reports "navigate" with the index as a
                    // double.
                    Column(itemSlot.semantics { selected = isSelected }.clickable(interactionSource = source, indication = null, enabled = !s.disabled, role = Role.Tab) { motion.select(index, latest.value.reducedMotion); action.value("navigate", index.toDouble()) }, verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                        // At full weight and full press, the icon grows by 3.5%.
                        Canvas(Modifier.size(iconSize).graphicsLayer { val ripple = weight(index) * .035f * motion.pressProgress; scaleX = 1f + ripple; scaleY = 1f + ripple }) {
                            drawImage(glyph, colorFilter = tone.navigationPaint(accent, weight(index)))
                        }
                        Spacer(Modifier.height(2.dp))
                        // Labels use the nav0 to nav3 keys, with built-in fallbacks. Their colour
                        // blends toward the accent by weight.
                        BasicText(s.label("nav$index", listOf("推荐", "资料库", "搜索", "设置")[index]), style = LocalTextStyle.current.copy(fontSize = 10.sp), overflow = TextOverflow.Ellipsis, maxLines = 1, color = ColorProducer { lerp(labelColor, accent, weight(index)) })
                    }
                }
            }
            if (s.vertical) Column(interactive, Arrangement.Top, Alignment.Start) { items() } else Row(interactive, Arrangement.Start, Alignment.Top) { items() }
            // The pill is drawn after the items so it sits above them. It is shown while a
            // selection exists or while a drag is in progress.
            if (s.selected >= 0 || motion.dragging) Box(slot.testTag("liquid-nav-pill").graphicsLayer { if (s.vertical) translationY = motion.value * itemSpan else translationX = motion.value * itemSpan }.liquidNavPill(puckBackdrop, motion, s.light, accent, s.vertical, highlight))
        }
    }
}
