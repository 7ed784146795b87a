/*
 * Builds the settings screen controls from a settings page. A page either hands its layout tree to
 * SettingsLayoutView, or becomes one row per node, where SettingsNode picks a widget by the node's
 * kind string. Every control reports through a shared action callback that takes an event name, a
 * string and a number. Switch, select and default rows sit in SettingsItem. Sliders and text
 * inputs keep a local draft that follows the user and is reported on commit. A fresh incoming
 * value replaces that draft.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.round

/** Settings row: title and hint on the left, [trailing] on the right; tappable when [onClick] is given. */
@Composable
internal fun SettingsItem(
    theme: TyPanelTheme,
    title: String,
    hint: String? = null,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null,
    trailing: @Composable () -> Unit,
) {
    // The clickable comes before the padding, so the tap area and its 12 dp corner cover the whole
    // row, padding included. Disabled rows are dimmed to 0.45 and given an enabled flag of false.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp).alpha(if (enabled) 1f else .45f)
            .then(if (onClick != null) Modifier.chromeClickable(enabled, corner = 12.dp, onClick = onClick) else Modifier)
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the text column all the width left after trailing, so trailing keeps its
        // natural size.
        Column(Modifier.weight(1f)) {
            Text(title, color = theme.text, fontSize = 15.sp, lineHeight = 21.sp)
            // A null or blank hint draws nothing, so the row shrinks to the title line.
            if (!hint.isNullOrBlank()) Text(hint, color = theme.muted, fontSize = 12.sp, lineHeight = 18.sp)
        }
        trailing()
    }
}

/** Slider whose draft follows taps and drags; [onChange] gets the quantized value on a tap and at the end of a drag. */
@Composable
internal fun SettingsSlider(
    theme: TyPanelTheme,
    title: String,
    detail: String?,
    value: Float,
    min: Float,
    max: Float,
    step: Float,
    unit: String = "",
    enabled: Boolean,
    compact: Boolean,
    onChange: (Float) -> Unit,
) {
    // The draft is seeded once from value and then owns what the knob and readout show.
    val draft = remember { mutableFloatStateOf(value) }
    var dragging by remember { mutableStateOf(false) }
    // An outside value only overwrites the draft while no drag is running, so a value arriving
    // mid-drag does not pull the knob from under the finger.
    LaunchedEffect(value) { if (!dragging) draft.floatValue = value }
    // The remembered tap handler captures commit once, and rememberUpdatedState keeps that call
    // pointed at the latest onChange.
    val commit by rememberUpdatedState(onChange)
    val span = max - min
    // The handler is rebuilt only when enabled or the range changes. It also serves as its own
    // pointerInput key, so a rebuild restarts tap handling.
    val tap = remember(enabled, min, max, step) { SettingsSliderPointerInput(enabled, min, span, { commit(it) }, max, step, draft) }
    // Compact mode trims the vertical padding to 2 dp and the track area to 24 dp.
    Column(Modifier.fillMaxWidth().alpha(if (enabled) 1f else .45f).padding(vertical = if (compact) 2.dp else 6.dp)) {
        if (title.isNotBlank()) Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), color = theme.text, fontSize = 14.sp)
            val shown = draft.floatValue
            // A readout shows a whole number when step >= 1, or when step <= 0 and the span is at
            // least 10. Otherwise it shows two decimals. For example, step 0.5 with draft 0.5
            // shows "0.50", while step 1 with draft 3.6 shows "4".
            Text((if (step >= 1f || step <= 0f && span >= 10f) round(shown).toInt().toString() else "%.2f".format(shown)) + unit, color = theme.muted, fontSize = 13.sp)
        }
        if (!detail.isNullOrBlank()) Text(detail, color = theme.muted, fontSize = 12.sp)
        Canvas(
            Modifier.fillMaxWidth().height(if (compact) 24.dp else 32.dp)
                .pointerInput(tap, tap)
                .pointerInput(enabled, min, max, step) {
                    // A disabled slider installs no drag detector. Because enabled is a key,
                    // enabling it restarts this block.
                    if (!enabled) return@pointerInput
                    // Maps a pointer x to a value by clamping x/width to 0..1, scaling it into
                    // min..max and then quantizing it. For example, width 200, x 50 and range
                    // 0..10 give 2.5 before quantizing. An x past either edge pins to min or max.
                    fun at(x: Float) = settingsSliderQuantize(min, max, step, min + (x / size.width).coerceIn(0f, 1f) * span)
                    // A drag start jumps the draft to the touch point. Each move is consumed and
                    // moves the draft. Drag end and drag cancel both commit the last draft.
                    detectHorizontalDragGestures(
                        onDragStart = { dragging = true; draft.floatValue = at(it.x) },
                        onDragEnd = { dragging = false; commit(draft.floatValue) },
                        onDragCancel = { dragging = false; commit(draft.floatValue) },
                    ) { change, _ -> change.consume(); draft.floatValue = at(change.position.x) }
                },
        ) {
            // A span of zero or less pins the knob at the left and avoids dividing by zero.
            // Otherwise, range 0..10 and draft 2.5 give a fraction of 0.25, which puts the knob a
            // quarter of the way along.
            val fraction = if (span > 0f) ((draft.floatValue - min) / span).coerceIn(0f, 1f) else 0f
            val track = 4.dp.toPx()
            val y = size.height / 2
            // The full-width line track is drawn first, and the accent fill up to the knob is
            // painted over it.
            drawRoundRect(theme.line, Offset(0f, y - track / 2), androidx.compose.ui.geometry.Size(size.width, track), CornerRadius(track))
            drawRoundRect(theme.accent, Offset(0f, y - track / 2), androidx.compose.ui.geometry.Size(size.width * fraction, track), CornerRadius(track))
            // The knob is filled, then outlined with a 1.5 dp accent stroke at the same 9 dp
            // radius.
            drawCircle(theme.knob, 9.dp.toPx(), Offset(size.width * fraction, y))
            drawCircle(theme.accent, 9.dp.toPx(), Offset(size.width * fraction, y), style = androidx.compose.ui.graphics.drawscope.Stroke(1.5.dp.toPx()))
        }
    }
}

/** Text field with a confirm pill; the IME action and the pill both submit the draft. */
@Composable
internal fun SettingsInput(
    theme: TyPanelTheme,
    title: String,
    hint: String?,
    value: String,
    placeholder: String?,
    confirmLabel: String,
    enabled: Boolean,
    onSubmit: (String) -> Unit,
) {
    // Keyed on value, so a changed value from outside resets the draft and drops any unsent
    // typing.
    var draft by remember(value) { mutableStateOf(value) }
    Column(Modifier.fillMaxWidth().alpha(if (enabled) 1f else .45f).padding(vertical = 6.dp)) {
        if (title.isNotBlank()) Text(title, color = theme.text, fontSize = 14.sp)
        if (!hint.isNullOrBlank()) Text(hint, color = theme.muted, fontSize = 12.sp)
        Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f).heightIn(min = 40.dp).background(theme.card, RoundedCornerShape(12.dp)).border(1.dp, theme.line, RoundedCornerShape(12.dp)).padding(horizontal = 12.dp, vertical = 10.dp)) {
                // The placeholder sits in the same box under the text field and shows only while
                // the draft is empty.
                if (draft.isEmpty() && !placeholder.isNullOrBlank()) Text(placeholder, color = theme.muted, fontSize = 14.sp)
                // Submitting leaves the draft as typed. Only a new value resets it.
                BasicTextField(
                    draft, { draft = it }, Modifier.fillMaxWidth(), enabled = enabled, singleLine = true,
                    textStyle = TextStyle(color = theme.text, fontSize = 14.sp), cursorBrush = SolidColor(theme.accent),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done), keyboardActions = KeyboardActions(onDone = { onSubmit(draft) }),
                )
            }
            // The 999 dp corner makes the pill fully round. When the input is disabled, the pill
            // ignores taps.
            Box(Modifier.heightIn(min = 40.dp).background(theme.accent, RoundedCornerShape(999.dp)).chromeClickable(enabled, corner = 999.dp) { onSubmit(draft) }.padding(horizontal = 14.dp, vertical = 10.dp)) {
                Text(confirmLabel, color = theme.knob, fontSize = 14.sp)
            }
        }
    }
}

/** Option list popup; a pick reports the option's value, disabled options stay dimmed. */
@Composable
internal fun SettingsOptionPopup(
    theme: TyPanelTheme,
    title: String,
    options: List<TySettingOption>,
    value: String,
    onDismiss: () -> Unit,
    open: Boolean,
    onPick: (String) -> Unit,
) {
    // Visibility follows open. Dismissing only calls onDismiss, and the caller decides whether to
    // close.
    LiquidPopup(visible = open, onDismissRequest = onDismiss) {
        // Width is fixed at 260 dp, and past 360 dp of height the list scrolls.
        Column(
            Modifier.width(260.dp).heightIn(max = 360.dp).background(theme.surface, RoundedCornerShape(14.dp))
                .border(1.dp, theme.line, RoundedCornerShape(14.dp)).verticalScroll(rememberScrollState()).padding(6.dp),
        ) {
            if (title.isNotBlank()) Text(title, Modifier.padding(horizontal = 10.dp, vertical = 8.dp), color = theme.muted, fontSize = 12.sp)
            // Disabled options are not clickable, so they can never reach onPick.
            options.forEach { option ->
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 40.dp).alpha(if (option.disabled) .45f else 1f)
                        .chromeClickable(!option.disabled, corner = 8.dp) { onPick(option.value) }.padding(horizontal = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // An option counts as selected when its value equals value exactly. Several
                    // options with that value would all be marked.
                    Text(option.label, Modifier.weight(1f), color = if (option.value == value) theme.accent else theme.text, fontSize = 14.sp)
                    if (option.value == value) PageIcon("check", theme.accent, Modifier.size(16.dp))
                }
            }
        }
    }
}

/** Body of a settings flow below the glass header: its layout tree, or its nodes in a scrolling column. */
@Composable
internal fun TySettingsPageView(
    flow: TySettingsPage,
    theme: TyPanelTheme,
    modifier: Modifier,
    topPadding: Dp,
    bottomPadding: Dp,
    action: (String, String, Double) -> Unit,
) {
    // The layout branch gets the nodes keyed by id, and a repeated id keeps the last node. Only
    // the node-list branch scrolls itself here.
    val layout = flow.layout
    if (layout != null) {
        // The 22 dp side padding and the caller's top and bottom padding are applied the same way
        // in both branches.
        SettingsLayoutView(layout, flow.nodes.associateBy { it.id }, theme, action, modifier.padding(start = 22.dp, top = topPadding, end = 22.dp, bottom = bottomPadding))
    } else {
        Column(modifier.verticalScroll(rememberScrollState()).padding(start = 22.dp, top = topPadding, end = 22.dp, bottom = bottomPadding)) {
            TySettingsContent(flow, theme, action)
        }
    }
}

/** A settings page's controls (modal body): the layout tree when given, else one row per node. */
@Composable
internal fun TySettingsContent(page: TySettingsPage, theme: TyPanelTheme, action: (String, String, Double) -> Unit) {
    // Unlike TySettingsPageView, this adds no padding or scrolling, so the caller's container
    // provides them.
    val layout = page.layout
    if (layout != null) {
        SettingsLayoutView(layout, page.nodes.associateBy { it.id }, theme, action)
        return
    }
    Column(Modifier.fillMaxWidth()) {
        // The headerActions filter applies only to this row list. Each row is keyed by node id, so
        // its remembered state stays with the node when the list changes.
        page.nodes.filter { it.id !in page.headerActions }.forEach { node -> key(node.id) { SettingsNode(node, theme, action) } }
    }
}

/**
 * Dispatches on node.kind. Any kind not listed becomes a plain action row.
 */
@Composable
private fun SettingsNode(node: TySettingNode, theme: TyPanelTheme, action: (String, String, Double) -> Unit) {
    when (node.kind) {
        "group" -> Text(node.title, Modifier.padding(top = 18.dp, bottom = 4.dp), color = theme.muted, fontSize = 13.sp)
        "note" -> Text(node.title, Modifier.padding(vertical = 8.dp), color = theme.muted, fontSize = 12.sp, lineHeight = 18.sp)
        "switch" -> SettingsItem(theme, node.title, node.hint, !node.disabled, { action(TySettingEvent.set(node.action), if (node.value == "1") "0" else "1", 0.0) }) {
            // The Switch has no change handler of its own, so a tap goes through the row. The row
            // sends "0" when the value is exactly "1" and "1" for anything else.
            Switch(node.value == "1", null, enabled = !node.disabled, colors = SwitchDefaults.colors(checkedTrackColor = theme.accent, checkedThumbColor = theme.knob, uncheckedBorderColor = theme.line))
        }
        "checkbox" -> SettingsCheckbox(theme, node, action)
        "select" -> {
            // Open state is remembered per node id, so a new id starts closed.
            var open by remember(node.id) { mutableStateOf(false) }
            Box {
                // Tapping the row first reports an open event carrying the node's action, then
                // shows the popup.
                SettingsItem(theme, node.title, node.hint, !node.disabled, { action("open:${node.action}", "", 0.0); open = true }) {
                    // The shown text is the matching option's label. With no match it falls back
                    // to the placeholder, and to the raw value when the placeholder is blank.
                    Text(node.options.firstOrNull { it.value == node.value }?.label ?: node.placeholder.ifBlank { node.value }, color = theme.muted, fontSize = 14.sp)
                }
                // Dismissing closes the popup silently. Picking closes it and then reports a set
                // event with the picked value.
                SettingsOptionPopup(theme, node.title, node.options, node.value, { open = false }, open) {
                    open = false
                    action(TySettingEvent.set(node.action), it, 0.0)
                }
            }
        }
        "slider" -> SettingsSlider(
            theme, node.title, node.hint.ifBlank { null }, node.value.toFloatOrNull() ?: node.min, node.min, node.max, node.step, node.unit,
            !node.disabled, false,
        ) { action(TySettingEvent.slide(node.action), "", it.toDouble()) }
        "input" -> SettingsInput(theme, node.title, node.hint, node.value, node.placeholder, node.confirmLabel, !node.disabled) {
            // The submitted text is sent as the string argument, with 0.0 as the number.
            action(TySettingEvent.submit(node.action), it, 0.0)
        }
        "color" -> SettingsColor(theme, node, action)
        "preview" -> SettingsPreview(node, action)
        "image" -> SettingsImage(node)
        "reorder" -> SettingsOrder(theme, node, action)
        else -> SettingsItem(theme, node.title, node.hint, !node.disabled, { action(TySettingEvent.action(node.action), "", 0.0) }) {
            // The default row shows the optional detail text next to an icon.
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (node.detail.isNotBlank()) Text(node.detail, color = theme.muted, fontSize = 13.sp)
                // A blank icon name falls back to "chevron-right".
                PageIcon(node.icon.ifBlank { "chevron-right" }, theme.muted, Modifier.size(16.dp))
            }
        }
    }
}
