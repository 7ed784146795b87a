/*
 * Draws a panel snapshot as a bottom sheet, a centred dialog or a menu anchored under a rectangle,
 * and fills it with that panel's blocks. TyPanelHostView picks the frame and hands it PanelBlocks
 * as the body. Every block reports back through one onAction(eventId, text, number) callback built
 * from TyPanelEvent ids. Each frame wraps its surface in PanelEntrance, so it needs a
 * LocalPanelProgress from an enclosing overlay such as TyPanelOverlay. It also passes through
 * panelSurface, which gives all three the same clipped, bordered and key-handling surface.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Plays TyPanelMotion while the overlay's LocalPanelProgress rises and its exit once it falls.
@Composable
private fun PanelEntrance(modifier: Modifier, content: @Composable () -> Unit) {
    // progress is the overlay's animated 0..1 value; only its direction matters here, not its
    // size.
    val progress = LocalPanelProgress.current
    val reduced = LocalLiquidReduced.current
    // Starting false means the enter transition plays even when progress is already 1 at first
    // composition.
    val shown = remember { MutableTransitionState(false) }
    // Keyed on the state object, so a different provided state restarts collection with last back
    // at 0.
    LaunchedEffect(progress) {
        var last = 0f
        snapshotFlow { progress.value }.collect { value ->
            shown.targetState = value > 0.001f && value >= last
            last = value
        }
    }
    // Under reduced motion both transitions are None, so visibility simply follows the direction
    // of progress.
    AnimatedVisibility(
        shown,
        modifier,
        enter = if (reduced) EnterTransition.None else TyPanelMotion.enter,
        exit = if (reduced) ExitTransition.None else TyPanelMotion.exit,
    ) { content() }
}

// Taps inside a frame must not reach the scrim below it.
@Composable
private fun Modifier.panelSurface(theme: TyPanelTheme, shape: RoundedCornerShape, onClose: () -> Unit): Modifier {
    val focus = LocalFocusManager.current
    // The handler is rebuilt only when onClose or the focus manager changes, not on every
    // recomposition.
    val keys = remember(onClose, focus) { TyMenuFrameKeyHandler(onClose, focus) }
    // clip comes before background and border so both follow the rounded shape. The empty
    // clickable has no indication and its own interaction source, so it only swallows taps.
    return clip(shape).background(theme.surface).border(1.dp, theme.line, shape)
        .clickable(remember { MutableInteractionSource() }, null) {}
        .onPreviewKeyEvent(keys)
}

@Composable
private fun PanelHeader(theme: TyPanelTheme, title: String, subtitle: String, onDismiss: () -> Unit) {
    // With both texts blank the whole header is left out, close button included.
    if (title.isBlank() && subtitle.isBlank()) return
    Row(Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 12.dp), verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f)) {
            if (title.isNotBlank()) Text(title, color = theme.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, lineHeight = 23.sp)
            if (subtitle.isNotBlank()) Text(subtitle, Modifier.padding(top = 4.dp), color = theme.muted, fontSize = 12.sp, lineHeight = 18.sp)
        }
        // A 999.dp corner on a 32.dp box rounds it into a full circle.
        Box(Modifier.size(32.dp).clip(RoundedCornerShape(999.dp)).background(theme.card).chromeClickable(corner = 999.dp, onClick = onDismiss), contentAlignment = Alignment.Center) {
            PageIcon("x", theme.muted, Modifier.size(16.dp))
        }
    }
}

/** Bottom sheet frame: rounded top, header with close, content scrolling within [heightFraction] of the height. */
@Composable
fun TySheetFrame(
    theme: TyPanelTheme,
    title: String,
    subtitle: String,
    heightFraction: Float,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // BoxWithConstraints supplies maxHeight, so the sheet cap scales with the space given. For
    // example, 800.dp with a fraction of 0.6 gives 480.dp.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val shape = RoundedCornerShape(topStart = TyPanelDims.TopRadius.dp, topEnd = TyPanelDims.TopRadius.dp)
        PanelEntrance(Modifier.align(Alignment.BottomCenter)) {
            // panelSurface sits before navigationBarsPadding, so the surface colour runs under the
            // navigation bar while the content stays above it.
            Column(
                Modifier.fillMaxWidth().heightIn(max = maxHeight * heightFraction).panelSurface(theme, shape, onDismiss)
                    .navigationBarsPadding().padding(start = TyPanelDims.HorizontalPadding.dp, end = TyPanelDims.HorizontalPadding.dp, bottom = TyPanelDims.BottomPadding.dp),
            ) {
                // The small grab bar drawn at the top of the sheet.
                Box(Modifier.padding(top = 8.dp).align(Alignment.CenterHorizontally).width(36.dp).height(4.dp).clip(RoundedCornerShape(2.dp)).background(theme.line))
                PanelHeader(theme, title, subtitle, onDismiss)
                // weight(1f, fill = false) lets short content keep its own height. Only content
                // taller than what is left after the bar and header scrolls.
                Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()), content = content)
            }
        }
    }
}

/** Centred modal frame; a [hasLayout] body is a layout tree that scrolls by itself. */
@Composable
fun TyDialogFrame(
    theme: TyPanelTheme,
    title: String,
    subtitle: String,
    onDismiss: () -> Unit,
    hasLayout: Boolean,
    content: @Composable ColumnScope.() -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        PanelEntrance(Modifier.align(Alignment.Center)) {
            // Padding comes before widthIn, so on a 360.dp-wide screen the dialog is 312.dp wide,
            // and it is never wider than 440.dp.
            Column(
                Modifier.padding(horizontal = 24.dp).widthIn(max = 440.dp).fillMaxWidth()
                    .heightIn(max = maxHeight * TyPanelDims.DefaultHeightFraction)
                    .panelSurface(theme, RoundedCornerShape(TyPanelDims.DialogRadius.dp), onDismiss)
                    .padding(start = TyPanelDims.HorizontalPadding.dp, end = TyPanelDims.HorizontalPadding.dp, bottom = TyPanelDims.BottomPadding.dp),
            ) {
                PanelHeader(theme, title, subtitle, onDismiss)
                // A hasLayout body scrolls itself, so the outer verticalScroll is left off it.
                Column(Modifier.weight(1f, fill = false).then(if (hasLayout) Modifier else Modifier.verticalScroll(rememberScrollState())), content = content)
            }
        }
    }
}

/** Renders a panel snapshot as sheet, dialog or anchored menu; events use the [TyPanelEvent] ids. */
@Composable
fun TyPanelHostView(
    panel: TyPanel,
    light: Boolean,
    onAction: (String, String, Double) -> Unit,
    onDismiss: () -> Unit,
) {
    val theme = TyPanelTheme.of(light, LocalInterfacePalette.current.style)
    val body: @Composable ColumnScope.() -> Unit = { PanelBlocks(panel, theme, onAction, onDismiss) }
    // The returned kind picks the frame; any kind other than dialog or menu falls back to the
    // sheet.
    when (resolvePanelKind(panel, false)) {
        "dialog" -> TyDialogFrame(theme, panel.title, panel.subtitle, onDismiss, false, body)
        "menu" -> BoxWithConstraints(Modifier.fillMaxSize()) {
            // The anchor's numbers are read as dp. Width is at least 220 and at most the screen
            // less 16. On a 360-wide screen, an anchor 100 wide gives a 220-wide menu.
            val width = panel.anchor.w.coerceAtLeast(220f).coerceAtMost(maxWidth.value - 16f)
            // Keeps 8 of margin on both sides. With width 220 on a 360-wide screen, an anchor x of
            // 300 becomes 132. coerceAtLeast(8f) keeps the upper bound from dropping below the
            // lower one when the menu fills the width.
            val x = panel.anchor.x.coerceIn(8f, (maxWidth.value - width - 8f).coerceAtLeast(8f))
            // The menu opens 6 below the anchor's bottom edge; menus show no title or header.
            PanelEntrance(Modifier.offset(x.dp, (panel.anchor.y + panel.anchor.h + 6f).dp)) {
                // verticalScroll comes before padding, so the padding scrolls with the items.
                Column(
                    Modifier.width(width.dp).heightIn(max = maxHeight * TyPanelDims.DefaultHeightFraction)
                        .panelSurface(theme, RoundedCornerShape(16.dp), onDismiss)
                        .verticalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 6.dp),
                    content = body,
                )
            }
        }
        else -> TySheetFrame(theme, panel.title, panel.subtitle, panel.heightFraction, onDismiss, body)
    }
}

@Composable
private fun PanelBlocks(panel: TyPanel, theme: TyPanelTheme, onAction: (String, String, Double) -> Unit, onDismiss: () -> Unit) {
    // The spinner and the error are drawn above the blocks, not in place of them.
    if (panel.busy) Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(22.dp), color = theme.accent, strokeWidth = 2.dp)
    }
    if (panel.error.isNotBlank()) Text(panel.error, Modifier.padding(vertical = 8.dp), color = theme.danger, fontSize = 13.sp)
    panel.blocks.forEach { block ->
        val heading = when (block) { is TyPanelBlock.Actions -> block.label; is TyPanelBlock.Select -> block.label; else -> "" }
        if (heading.isNotBlank()) Text(heading, Modifier.padding(top = 10.dp, bottom = 4.dp), color = theme.muted, fontSize = 12.sp)
        when (block) {
            is TyPanelBlock.Note -> Text(block.text, Modifier.padding(vertical = 8.dp), color = if (block.tone == "danger") theme.danger else if (block.tone == "muted") theme.muted else theme.text, fontSize = 13.sp, lineHeight = 19.sp)
            is TyPanelBlock.Actions -> block.items.forEach { item ->
                PanelRow(theme, item.label, item.hint, item.icon, item.selected, !item.disabled, if (item.tone == "danger") theme.danger else theme.text, item.badge) {
                    onAction(TyPanelEvent.action(item.id), "", 0.0)
                }
            }
            is TyPanelBlock.Select -> block.options.forEach { option ->
                PanelRow(theme, option.label, "", "", option.value == block.value, !block.disabled, theme.text, "") {
                    onAction(TyPanelEvent.select(block.id), option.value, 0.0)
                }
            }
            is TyPanelBlock.Toggle -> Row(Modifier.fillMaxWidth().heightIn(min = TyPanelDims.ActionRowMinHeight.dp).alpha(if (block.disabled) .45f else 1f), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(block.label, color = theme.text, fontSize = 15.sp)
                    if (block.hint.isNotBlank()) Text(block.hint, color = theme.muted, fontSize = 12.sp)
                }
                // The switch shows block.value rather than local state, so it flips only when a
                // new snapshot arrives. The new state is sent both as "1" or "0" and as 1.0 or
                // 0.0.
                Switch(
                    block.value, { onAction(TyPanelEvent.toggle(block.id), if (it) "1" else "0", if (it) 1.0 else 0.0) }, enabled = !block.disabled,
                    colors = SwitchDefaults.colors(checkedTrackColor = theme.accent, checkedThumbColor = theme.knob, uncheckedBorderColor = theme.line),
                )
            }
            is TyPanelBlock.Input -> PanelInput(block, theme, onAction)
            is TyPanelBlock.Confirm -> Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                if (block.label.isNotBlank()) Text(block.label, color = theme.text, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                if (block.message.isNotBlank()) Text(block.message, Modifier.padding(top = 4.dp), color = theme.muted, fontSize = 13.sp, lineHeight = 19.sp)
                Row(Modifier.fillMaxWidth().padding(top = 14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Cancel calls onDismiss directly and sends no panel event.
                    PanelButton(block.cancelLabel, theme.card, theme.text, Modifier.weight(1f), onDismiss)
                    PanelButton(block.confirmLabel, if (block.danger) theme.danger else theme.accent, theme.knob, Modifier.weight(1f)) {
                        onAction(TyPanelEvent.confirm(block.id), "", 0.0)
                    }
                }
            }
        }
    }
}

@Composable
private fun PanelRow(theme: TyPanelTheme, label: String, hint: String, icon: String, selected: Boolean, enabled: Boolean, ink: androidx.compose.ui.graphics.Color, badge: String, onClick: () -> Unit) {
    // alpha comes before chromeClickable, so a disabled row is dimmed as a whole.
    Row(
        Modifier.fillMaxWidth().heightIn(min = TyPanelDims.ActionRowMinHeight.dp).alpha(if (enabled) 1f else .45f)
            .chromeClickable(enabled, corner = 12.dp, onClick = onClick).padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon.isNotBlank()) PageIcon(icon, ink, Modifier.size(20.dp))
        Column(Modifier.weight(1f)) {
            // A selected row paints its label in the accent colour and adds a check mark at the
            // end.
            Text(label, color = if (selected) theme.accent else ink, fontSize = 15.sp)
            if (hint.isNotBlank()) Text(hint, color = theme.muted, fontSize = 12.sp)
        }
        if (badge.isNotBlank()) Text(badge, color = theme.muted, fontSize = 12.sp)
        if (selected) PageIcon("check", theme.accent, Modifier.size(18.dp))
    }
}

@Composable
private fun PanelButton(label: String, fill: androidx.compose.ui.graphics.Color, ink: androidx.compose.ui.graphics.Color, modifier: Modifier, onClick: () -> Unit) {
    // clip sits before background and chromeClickable, so both keep the pill shape.
    Box(modifier.height(44.dp).clip(RoundedCornerShape(999.dp)).background(fill).chromeClickable(corner = 999.dp, onClick = onClick), contentAlignment = Alignment.Center) {
        Text(label, color = ink, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun PanelInput(block: TyPanelBlock.Input, theme: TyPanelTheme, onAction: (String, String, Double) -> Unit) {
    // Keyed on block.id and block.value: a snapshot carrying a new value resets the draft, while
    // the same value keeps what the user typed.
    var draft by remember(block.id, block.value) { mutableStateOf(block.value) }
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        if (block.label.isNotBlank()) Text(block.label, Modifier.padding(bottom = 6.dp), color = theme.text, fontSize = 14.sp)
        Box(Modifier.fillMaxWidth().heightIn(min = if (block.multiline) 88.dp else 44.dp).clip(RoundedCornerShape(12.dp)).background(theme.card).border(1.dp, theme.line, RoundedCornerShape(12.dp)).padding(12.dp)) {
            // The placeholder is drawn behind the text field in the same box and only while the
            // draft is empty.
            if (draft.isEmpty()) Text(block.placeholder, color = theme.muted, fontSize = 14.sp)
            BasicTextField(draft, { draft = it }, Modifier.fillMaxWidth(), singleLine = !block.multiline, textStyle = TextStyle(color = theme.text, fontSize = 14.sp), cursorBrush = SolidColor(theme.accent))
        }
        Spacer(Modifier.height(10.dp))
        // The submit button sends the current draft as the event text; nothing here clears the
        // draft afterwards.
        PanelButton(block.confirmLabel, if (block.danger) theme.danger else theme.accent, theme.knob, Modifier.fillMaxWidth()) {
            onAction(TyPanelEvent.submit(block.id), draft, 0.0)
        }
    }
}
