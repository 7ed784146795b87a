/*
 * Compose controls for a settings panel that turn a TySettingNode into widgets and report every
 * user change through onAction as an event name, a string payload and a number that is always 0.0
 * here. The reorder, checkbox and color controls build their payload from the node's current value
 * or options and never change the node themselves, so they only show the change once the caller
 * supplies a new node. The preview control reports its window layout and taps under event names
 * built from the node id. It also keeps its visible area registered with the cutouts object
 * supplied through a composition local, while the viewport local bounds what counts as visible.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.animation.BoundsTransform
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.animateBounds
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TriStateCheckbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LookaheadScope
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.util.Collections
import org.json.JSONArray
import org.json.JSONObject

/**
 * The default viewport is so large that a preview counts as visible wherever it lies, unless an
 * ancestor provides a smaller one.
 */
internal val LocalSettingsPreviewViewport = staticCompositionLocalOf { Rect(0f, 0f, Float.MAX_VALUE, Float.MAX_VALUE) }

@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
internal fun SettingsOrder(
    theme: TyPanelTheme, node: TySettingNode,
    onAction: (String, String, Double) -> Unit, showTitle: Boolean = true,
) {
    // When reduced motion is set, rows skip animateBounds and jump straight to their new places.
    val reduced = LocalLiquidReduced.current
    LookaheadScope {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (showTitle) Text(node.title, color = theme.text, fontSize = 14.sp, modifier = Modifier.padding(vertical = 10.dp))
        // Keying by option value ties each row's state to its option rather than its position, so
        // after a swap animateBounds slides the same row to its new slot.
        node.options.forEachIndexed { index, option ->
            key(option.value) {
            Box(modifier = if (reduced) Modifier else Modifier.animateBounds(this@LookaheadScope, boundsTransform = remember { BoundsTransform { _, _ -> spring(dampingRatio = 0.92f, stiffness = 420f) } }), contentAlignment = Alignment.TopStart) {
            SettingsItem(theme, "${index + 1}. ${option.label}") {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // The up button uses delta -1 with node.placeholder as its spoken label, and the
                // down button uses +1 with node.confirmLabel.
                listOf(-1 to node.placeholder, 1 to node.confirmLabel).forEach { (delta, cd) ->
                    val target = index + delta
                    // At the ends the target falls outside the list: index 0 moving up gives -1,
                    // so that button is inert and drawn muted.
                    val ok = !node.disabled && target in node.options.indices
                    Box(
                        modifier = Modifier.size(44.dp)
                            .semantics { contentDescription = "$cd ${option.label}" }
                            .chromeClickable(ok, Role.Button) {
                                // Sends the whole new order rather than a single move: values [a,
                                // b, c] with index 1 moving down become ["a","c","b"] as a JSON
                                // array string.
                                val values = node.options.map { it.value }.toMutableList()
                                Collections.swap(values, index, target)
                                onAction(TySettingEvent.action(node.action), JSONArray(values).toString(), 0.0)
                            },
                        contentAlignment = Alignment.Center,
                    ) { PageIcon(if (delta < 0) "chevron-up" else "chevron-down", if (ok) theme.accent else theme.muted.copy(alpha = 0.3f), Modifier.size(18.dp)) }
                }
            }
            }
            }
            }
        }
    }
    }
}

@Composable
internal fun SettingsCheckbox(theme: TyPanelTheme, node: TySettingNode, onAction: (String, String, Double) -> Unit) {
    // Only "mixed" and "1" are recognised, and any other value shows as unchecked.
    val state = when (node.value) { "mixed" -> ToggleableState.Indeterminate; "1" -> ToggleableState.On; else -> ToggleableState.Off }
    // Merged semantics make the whole row read as one checkbox carrying this tri-state value.
    Box(modifier = Modifier.semantics(mergeDescendants = true) { role = Role.Checkbox; toggleableState = state }) {
        SettingsItem(
            theme, node.title, node.hint, enabled = !node.disabled,
            onClick = { onAction(TySettingEvent.set(node.action), if (node.value == "1") "0" else "1", 0.0) },
        ) {
            // With onClick null the box itself takes no input, and taps go through the row's
            // onClick above.
            TriStateCheckbox(
                state = state, onClick = null, enabled = !node.disabled,
                colors = CheckboxDefaults.colors(checkedColor = theme.accent, uncheckedColor = theme.muted, checkmarkColor = theme.surface),
            )
        }
    }
}

@Composable
internal fun SettingsColor(theme: TyPanelTheme, node: TySettingNode, onAction: (String, String, Double) -> Unit) {
    // Parsed again only when node.value changes, and any string that parseColor rejects shows as
    // white.
    val hsv = remember(node.value) {
        FloatArray(3).also {
            try {
                android.graphics.Color.colorToHSV(android.graphics.Color.parseColor(node.value), it)
            } catch (e: IllegalArgumentException) {
                android.graphics.Color.colorToHSV(android.graphics.Color.WHITE, it)
            } catch (e: IndexOutOfBoundsException) {
                android.graphics.Color.colorToHSV(android.graphics.Color.WHITE, it)
            }
        }
    }
    // Finds the slider label among the node's options by key, and shows the raw key if none
    // matches.
    fun optionLabel(value: String) = node.options.firstOrNull { it.value == value }?.label ?: value
    // Changes one HSV component on a copy so the remembered array stays as parsed, then drops
    // alpha. For example, hue 120 with saturation and brightness 1 gives 0xFF00FF00, which is
    // masked to "#00ff00".
    fun update(index: Int, value: Float) {
        val next = hsv.copyOf().also { it[index] = value }
        onAction(
            TySettingEvent.action(node.action),
            "#%06x".format(android.graphics.Color.HSVToColor(next) and 0xFFFFFF),
            0.0,
        )
    }
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        SettingsItem(theme, node.title, enabled = !node.disabled) {
            Box(modifier = Modifier.size(28.dp).clip(RoundedCornerShape(8.dp)).background(Color(android.graphics.Color.HSVToColor(hsv))))
        }
        SettingsSlider(
            theme, optionLabel("hue"), null, hsv[0], 0f, 360f, 1f, "°",
            !node.disabled, false,
        ) { update(0, it) }
        // Saturation and brightness are stored as 0 to 1 but shown as 0 to 100, so the slider
        // value is divided back before update.
        SettingsSlider(
            theme, optionLabel("saturation"), null, hsv[1] * 100f, 0f, 100f, 1f, "%",
            !node.disabled, false,
        ) { update(1, it / 100f) }
        SettingsSlider(
            theme, optionLabel("brightness"), null, hsv[2] * 100f, 0f, 100f, 1f, "%",
            !node.disabled, false,
        ) { update(2, it / 100f) }
        // Typed hex is sent only when it is exactly "#" plus six hex digits, so short or alpha
        // forms are ignored without any message.
        SettingsInput(
            theme, "HEX", null, node.value, null, node.confirmLabel, enabled = !node.disabled,
        ) { if (it.matches(Regex("#[0-9a-fA-F]{6}"))) onAction(TySettingEvent.action(node.action), it, 0.0) }
    }
}

@Composable
internal fun SettingsImage(node: TySettingNode) {
    AsyncImage(
        model = pageImage(node.value), contentDescription = node.title.ifBlank { null },
        modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp, max = 220.dp).padding(vertical = 8.dp).clip(RoundedCornerShape(14.dp)),
    )
}

@Composable
internal fun SettingsPreview(node: TySettingNode, onAction: (String, String, Double) -> Unit) {
    val density = LocalDensity.current.density
    val liveEnabled = LocalSettingsTraceIdentity.current.liveEnabled
    val viewport = LocalSettingsPreviewViewport.current
    val cutouts = LocalSettingsPreviewCutouts.current
    // Single-slot arrays work as mutable holders kept per node id, so the layout callback can
    // record state without causing recomposition.
    val latestLayout = remember(node.id) { arrayOfNulls<String>(1) }
    val wasVisible = remember(node.id) { arrayOfNulls<Boolean>(1) }
    // Removes this preview's cutout when it leaves composition or when a different cutouts object
    // is provided.
    DisposableEffect(node.id, cutouts) { onDispose { cutouts?.remove(node.id) } }

    // The callbacks below read the latest onAction without being rebuilt when it changes.
    val latestOnAction = rememberUpdatedState(onAction)
    // Height comes from node.min held to 132 to 460 dp, so a min of 0 gives 132 dp.
    val aperture = Modifier
        .fillMaxWidth()
        .height(node.min.coerceIn(132f, 460f).dp)
        .onGloballyPositioned { coordinates ->
            val position = coordinates.positionInWindow()
            val bounds = coordinates.boundsInWindow()
            val width = coordinates.size.width.toFloat()
            val height = coordinates.size.height.toFloat()
            // canvas is the full unclipped rectangle, while bounds is already clipped by ancestors
            // and is then cut down to the viewport.
            val canvas = Rect(position.x, position.y, position.x + width, position.y + height)
            val overlap = bounds.intersect(viewport)
            val visible = liveEnabled && overlap.width > 0f && overlap.height > 0f
            if (visible) cutouts?.update(node.id, canvas, overlap) else cutouts?.remove(node.id)
            // wasVisible starts null, so the first pass always reports, one report follows the
            // switch to hidden, and hidden passes after that stay silent.
            if (visible || wasVisible[0] != false) {
                wasVisible[0] = visible
                // top and bottom give how much is clipped, in dp. For example, y 100 px, height
                // 300 px and viewport top 150 give top 50 px divided by density.
                val layout = JSONObject()
                    .put("x", position.x / density)
                    .put("y", position.y / density)
                    .put("w", width / density)
                    .put("h", height / density)
                    .put("top", (maxOf(bounds.top, viewport.top) - position.y).coerceIn(0f, height) / density)
                    .put("bottom", (position.y + height - minOf(bounds.bottom, viewport.bottom)).coerceIn(0f, height) / density)
                // Outside the viewport the preview is reported as fully clipped.
                if (!visible) layout.put("top", height / density).put("bottom", 0)
                val encoded = layout.toString()
                // Identical layouts are not reported again, so repeated layout passes don't flood
                // onAction.
                if (latestLayout[0] != encoded) {
                    latestLayout[0] = encoded
                    latestOnAction.value("preview:${node.id}", encoded, 0.0)
                }
            }
        }
    // Tap offsets are relative to the canvas and converted to dp, like the layout report.
    val tap = remember(latestOnAction, node, density) {
        PointerInputEventHandler {
            detectTapGestures { offset ->
                latestOnAction.value(
                    "preview-tap:${node.id}",
                    JSONObject().put("x", offset.x / density).put("y", offset.y / density).toString(),
                    0.0,
                )
            }
        }
    }
    // The empty Canvas only takes up the sized area and receives taps.
    Canvas(modifier = aperture.pointerInput(node.id, tap)) { }
}
