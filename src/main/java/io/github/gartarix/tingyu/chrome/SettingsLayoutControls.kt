/*
 * Renders one settings control from a layout node by choosing a composable from the node's kind
 * string: a text input, a popup select, a slider, a switch or checkbox, a preview, a colour pad,
 * an image, a reorder list, or a generic tappable row. Every interaction leaves through the single
 * action callback as an event string, a string value and a number, with events built by
 * TySettingEvent helpers or the literal "open:" prefix. Disabled nodes stay visible but dimmed,
 * and their click handlers are switched off. The toggle helper draws both switch and checkbox on a
 * Canvas and reports their state to accessibility services.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

@Composable
fun SettingsLayoutControl(
    node: TySettingNode,
    layout: SettingsLayoutNode,
    controls: Map<String, TySettingNode>,
    theme: TyPanelTheme,
    action: (String, String, Double) -> Unit,
    modifier: Modifier,
    compact: Boolean,
) {
    val style = layout.style
    // The dimming is applied once here, so every branch below that uses effectiveModifier fades to
    // 45% alpha when the node is disabled, e.g. an image or a reorder list.
    val effectiveModifier = modifier.alpha(if (node.disabled) 0.45F else 1F)
    when (node.kind) {
        "input" -> SettingsLayoutInput(node, theme, effectiveModifier, style, action)
        "select" -> {
            // Keyed on node.id, so when this slot starts showing a different node the popup starts
            // closed instead of inheriting the previous node's open flag.
            var open by remember(node.id) { mutableStateOf(false) }
            Box(effectiveModifier) {
                // The row fills the width only outside compact mode and when the style gives no
                // width. A tap first sends "open:" plus the node's action with an empty value and
                // 0.0, then shows the popup.
                Row(
                    (if (!compact && style.width <= 0F) Modifier.fillMaxWidth() else Modifier).heightIn(min = 44.dp)
                        .clip(RoundedCornerShape(if (style.radius > 0F) style.radius.dp else 12.dp))
                        .background(theme.card).border(1.dp, theme.line, RoundedCornerShape(if (style.radius > 0F) style.radius.dp else 12.dp))
                        .chromeClickable(!node.disabled) { action("open:${node.action}", "", 0.0); open = true }
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The label falls back from the matching option's label to the placeholder,
                    // then to the raw value. For example, value "b" with no option "b" and a blank
                    // placeholder shows "b".
                    val selected = node.options.firstOrNull { it.value == node.value }
                    Text(
                        selected?.label ?: node.placeholder.ifBlank { node.value },
                        modifier = if (compact && style.width <= 0F) Modifier.widthIn(max = 160.dp) else Modifier.weight(1F),
                    )
                    PageIcon("chevron-down", theme.muted, Modifier.padding(start = 8.dp).size(16.dp))
                }
                // Dismissing only closes the popup. Picking an option closes it first, then sends
                // a set event carrying the chosen option string as the value.
                SettingsOptionPopup(theme, node.title, node.options, node.value, { open = false }, open) {
                    open = false
                    action(TySettingEvent.set(node.action), it, 0.0)
                }
            }
        }
        "slider" -> Box(effectiveModifier) {
            // A value that does not parse as a number falls back to min, so "" with min 0 shows 0.
            // Slider moves send a slide event with an empty string and the position as a Double.
            SettingsSlider(
                theme = theme,
                title = "",
                detail = null,
                value = node.value.toFloatOrNull() ?: node.min,
                min = node.min,
                max = node.max,
                step = node.step,
                onChange = { value -> action(TySettingEvent.slide(node.action), "", value.toDouble()) },
                enabled = !node.disabled,
                compact = false,
            )
        }
        "switch", "checkbox" -> InlineSettingToggle(node, theme, effectiveModifier, action)
        "preview" -> SettingsLayoutPreview(node, layout, controls, theme, effectiveModifier, action)
        "color" -> SettingsColorPad(node, effectiveModifier, action)
        "image" -> AsyncImage(
            model = pageImage(node.value),
            contentDescription = node.title.ifBlank { null },
            modifier = effectiveModifier
                .then(if (style.width > 0F) Modifier else Modifier.fillMaxWidth())
                .then(if (style.height > 0F) Modifier else Modifier.heightIn(min = 24.dp, max = 240.dp))
                .clip(RoundedCornerShape(style.radius.dp)),
        )
        "reorder" -> Box(effectiveModifier) { SettingsOrder(theme, node, action, false) }
        else -> {
            // A "✓" detail marks the row as the selected entry.
            val selected = node.detail == "✓"
            // Minimum height takes the explicit height, else minHeight, else 0 when compact with
            // no padding, fill or border, else 36dp. So a bare compact row can shrink to its
            // content, while the same row outside compact mode keeps 36dp. A selected row gets an
            // accent-tinted background and border even when the style asks for neither.
            Box(
                effectiveModifier
                    .then(if (!compact && style.width <= 0F) Modifier.fillMaxWidth() else Modifier)
                    .heightIn(min = (if (style.height > 0F) style.height else if (style.minHeight > 0F) style.minHeight else if (compact && style.padding.isEmpty() && !style.fill && !style.border) 0F else 36F).dp)
                    .clip(RoundedCornerShape(if (style.radius > 0F) style.radius.dp else 10.dp))
                    .then(if (style.fill || selected) Modifier.background(if (selected) theme.accent.copy(alpha = 0.13F) else theme.card) else Modifier)
                    .then(if (style.border || selected) {
                        // The border uses the same radius rule as the clip above, so the outline
                        // follows the clipped corners.
                        Modifier.border(1.dp, if (selected) theme.accent.copy(alpha = 0.65F) else theme.line,
                            RoundedCornerShape(if (style.radius > 0F) style.radius.dp else 10.dp))
                    } else Modifier)
                    .settingsSwatch(layout.text, style.radius)
                    .semantics(mergeDescendants = true) {
                        // Descendants are merged, so the row is announced as one element named by
                        // the node title, and it is flagged selected when marked with a check.
                        contentDescription = node.title
                        if (selected) this.selected = true
                    }
                    .chromeClickable(!node.disabled) { action(TySettingEvent.action(node.action), "", 0.0) }
                    .layoutEdges(style.padding),
                contentAlignment = if (style.center) Alignment.Center else Alignment.CenterStart,
            ) {
                // Child layouts render embedded in a top-aligned column. The node title is drawn
                // only when there are no children and layout.text is blank, in accent colour when
                // selected.
                if (layout.children.isNotEmpty()) {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        layout.children.forEach { child ->
                            SettingsLayoutView(child, controls, theme, action)
                        }
                    }
                } else if (layout.text.isBlank()) Text(node.title, color = if (selected) theme.accent else LocalTextStyle.current.color)
            }
        }
    }
}

/**
 * A tap sends a set event with the inverted value. "1" becomes "0", and any other value, including
 * "mixed", becomes "1".
 */
@Composable
private fun InlineSettingToggle(
    node: TySettingNode,
    theme: TyPanelTheme,
    modifier: Modifier,
    action: (String, String, Double) -> Unit,
) {
    // Only the exact string "1" counts as checked and "mixed" as indeterminate. Every other value,
    // empty included, draws as off.
    val checked = node.value == "1"
    val indeterminate = node.value == "mixed"
    val checkbox = node.kind == "checkbox"
    Canvas(
        modifier
            .size(width = if (checkbox) 20.dp else 46.dp, height = if (checkbox) 20.dp else 26.dp)
            .semantics {
                contentDescription = node.title
                role = if (checkbox) Role.Checkbox else Role.Switch
                // The indeterminate state is tested first, although the two flags cannot both be
                // true because they come from distinct exact strings.
                toggleableState = when {
                    indeterminate -> ToggleableState.Indeterminate
                    checked -> ToggleableState.On
                    else -> ToggleableState.Off
                }
            }
            .chromeClickable(
                enabled = !node.disabled,
                role = if (checkbox) Role.Checkbox else Role.Switch,
            ) { action(TySettingEvent.set(node.action), if (checked) "0" else "1", 0.0) },
    ) {
        if (checkbox) {
            // A checked or mixed box is filled with the accent colour, and an off box is drawn
            // only as a 1.5dp outline.
            val selected = checked || indeterminate
            drawRoundRect(
                if (selected) theme.accent else theme.line,
                cornerRadius = CornerRadius(4.dp.toPx()),
                style = if (selected) Fill else Stroke(1.5.dp.toPx()),
            )
            if (indeterminate) drawLine(
                theme.surface,
                Offset(size.width * 0.25f, size.height * 0.5f),
                Offset(size.width * 0.75f, size.height * 0.5f),
                strokeWidth = 2.dp.toPx(),
            )
            if (checked) drawPath(
                Path().apply {
                    // The check mark's points are fractions of the canvas, so the tick scales with
                    // the 20dp box.
                    moveTo(size.width * 0.23f, size.height * 0.5f)
                    lineTo(size.width * 0.43f, size.height * 0.7f)
                    lineTo(size.width * 0.78f, size.height * 0.3f)
                },
                color = theme.surface,
                style = Stroke(width = 2.dp.toPx()),
            )
        } else {
            drawRoundRect(
                color = if (checked) theme.accent.copy(alpha = 0.75f) else theme.muted.copy(alpha = 0.28f),
                cornerRadius = CornerRadius(size.height / 2f),
            )
            // The knob radius leaves a 3dp gap inside the track. At 26dp height it is 13 − 3 =
            // 10dp, so the centre sits at 13dp when off and at 46 − 10 − 3 = 33dp when on.
            val knob = size.height / 2f - 3.dp.toPx()
            drawCircle(
                color = theme.knob,
                radius = knob,
                center = Offset(
                    if (checked) size.width - knob - 3.dp.toPx() else 3.dp.toPx() + knob,
                    size.height / 2f,
                ),
            )
        }
    }
}
