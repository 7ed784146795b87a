/*
 * Renders a settings-style page from NativePage data: a scrolling list of sections shown beneath a
 * glass header bar, with taps passed to the caller through the single action callback. The outer
 * composable overrides the font scale and picks side padding from the available width. It builds a
 * top-glass state whose contentTop becomes the list's top padding, and after layout the header row
 * reports its window position back to that state. Each section is drawn as a message, a row of
 * choice chips or a card of control rows, picked by its layout string. Rows, chips and switches
 * all call action with the item's action target, an empty value and 0.0 progress.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun NativeRearControlPage(
    page: NativePage,
    modifier: Modifier,
    fontScale: Float,
    action: (target: String, value: String, progress: Double) -> Unit,
) {
    val density = LocalDensity.current
    // Keeps the device pixel density but takes the caller's fontScale, so every sp size below
    // follows that scale while dp sizes stay unchanged.
    CompositionLocalProvider(LocalDensity provides Density(density.density, fontScale)) {
        BoxWithConstraints(modifier) {
            // Widths under 374dp get 18dp side padding and wider ones get 22dp, so a 360dp screen
            // gets 18dp. The list and the header both use this value, so their edges line up.
            val horizontalPadding = if (maxWidth < 374.dp) 18.dp else 22.dp
            val glassSurface = page.surfaceColors()
            // The glass state starts from the safe top inset plus 84, so a safeTop of 24 gives
            // 108. The list reads its contentTop from this state, and the header later reports its
            // real position to it.
            val topGlass = rememberTyTopGlassState(page.safeTop + 84f)
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // The list sits inside the content layer, which is the first child of the Box. The
                // glass surface and header foreground come later in the Box, so they draw over the
                // list as it scrolls.
                TyTopGlassContentLayer(
                    state = topGlass,
                    colors = glassSurface,
                    modifier = Modifier.fillMaxSize(),
                ) {
                    val listState = rememberLazyListState()
                    // The bottom padding adds 24 to the safe bottom inset, so a safeBottom of 16
                    // leaves 40dp below the last section.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(horizontalPadding, topGlass.contentTop, horizontalPadding, (24 + page.safeBottom).dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        page.sections.forEach { section ->
                            item(key = section.id) {
                                Column {
                                    // Sections with a blank title get no label above them.
                                    if (section.title.isNotBlank()) Text(section.title, Modifier.padding(start = 2.dp, bottom = 8.dp), color = pageMuted, fontSize = 13.sp, lineHeight = 20.sp)
                                    // Only "message" and "chips" are matched by name. Any other
                                    // layout string, including an unknown or empty one, falls back
                                    // to a card of control rows.
                                    when (section.layout) {
                                        "message" -> Text(section.text, modifier = Modifier.padding(horizontal = 2.dp), color = pageMuted, fontSize = 12.sp, lineHeight = 19.sp)
                                        "chips" -> RearChoices(section, action)
                                        else -> Column(
                                            modifier = Modifier.fillMaxWidth().rearCard(),
                                        ) {
                                            section.items.forEachIndexed { index, item ->
                                                if (index > 0) Box(Modifier.fillMaxWidth().padding(horizontal = 14.dp).height(1.dp).background(LocalInterfacePalette.current.rearDivider))
                                                RearControlRow(item, action)
                                            }
                                        }
                                    }
                                    // Section text goes under the card or chips as a footer.
                                    // Message sections are skipped here because their text was
                                    // already drawn as the body.
                                    if (section.layout != "message" && section.text.isNotBlank()) Text(section.text, modifier = Modifier.padding(start = 2.dp, top = 8.dp, end = 2.dp), color = pageMuted, fontSize = 12.sp, lineHeight = 19.sp)
                                }
                            }
                        }
                    }
                }
                // The surface is drawn after the content layer so the list appears behind it.
                TyTopGlassSurface(state = topGlass, colors = glassSurface)
                TyTopGlassForeground {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = horizontalPadding, top = (page.safeTop + 24).dp, end = horizontalPadding, bottom = 20.dp)
                            .onGloballyPositioned { coordinates ->
                                // Tell the glass bar where the header sits so content can scroll beneath it.
                                topGlass.reportHeader(
                                    windowY = coordinates.positionInWindow().y,
                                    height = coordinates.size.height,
                                )
                            },
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The back button's accessibility label is page.trailingLabel, and a tap
                        // sends page.leading as the action target.
                        Box(
                            modifier = Modifier.size(40.dp).clip(RoundedCornerShape(999.dp)).semantics { contentDescription = page.trailingLabel }.chromeClickable(corner = 999.dp, onClick = { action(page.leading, "", 0.0) }),
                            contentAlignment = Alignment.Center,
                        ) { PageIcon("chevron-left", pageInk, Modifier.size(24.dp)) }
                        // Weight 1f lets the title take whatever width remains after the 40dp
                        // button and the 10dp gap.
                        Text(page.title, modifier = Modifier.weight(1f), color = pageInk, fontSize = 22.sp, fontWeight = FontWeight.Bold, lineHeight = 28.sp)
                    }
                }
            }
        }
    }
}

@Composable
private fun Modifier.rearCard(): Modifier {
    val palette = LocalInterfacePalette.current
    return this.clip(RoundedCornerShape(14.dp))
        .background(palette.card)
        .border(1.dp, palette.border, RoundedCornerShape(14.dp))
}

@Composable private fun RearChoices(section: NativePageSection, action: (String, String, Double) -> Unit) {
    // Every chip has weight 1f, so the row's width is split evenly among the items after the 4dp
    // padding and the 4dp gaps between chips.
    Row(
        modifier = Modifier.fillMaxWidth().rearCard().padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        val palette = LocalInterfacePalette.current
        section.items.forEach { item ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 42.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (item.selected) palette.rearSelected else Color.Transparent)
                    .border(
                        width = 1.dp,
                        color = if (item.selected) palette.rearSelectedBorder else Color.Transparent,
                        shape = RoundedCornerShape(10.dp),
                    )
                    .semantics {
                        // Chips are announced as radio buttons, with their selected and disabled
                        // states taken straight from the item.
                        selected = item.selected
                        role = Role.RadioButton
                        if (item.disabled) disabled()
                    }
                    .chromeClickable(enabled = !item.disabled, corner = 12.dp) { action(item.action, "", 0.0) }
                    .padding(horizontal = 6.dp, vertical = 9.dp),
                contentAlignment = Alignment.Center,
            ) {
                // A selected chip shows accent-coloured semibold text on a tinted, bordered
                // background. Unselected chips have transparent fill and border, so all chips keep
                // the same size.
                Text(
                    item.title,
                    color = if (item.selected) palette.settingsAccent else pageInk,
                    fontSize = 13.sp,
                    fontWeight = if (item.selected) FontWeight.SemiBold else FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    lineHeight = 19.sp,
                )
            }
        }
    }
}

@Composable private fun RearControlRow(item: NativePageItem, action: (String, String, Double) -> Unit) {
    // Rows become toggles by id alone, regardless of their layout or action value.
    val palette = LocalInterfacePalette.current
    // Items with these ids are shown with a switch instead of a navigation chevron.
    val isToggle = item.id in setOf("toggle", "cover-sleep", "aod", "keep-awake", "tap-controls")
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .then(
                if (isToggle || item.action.isBlank()) {
                    // Toggle rows and rows with a blank action get no row-level click. A toggle is
                    // handled only by its Switch, so a single tap never fires action twice.
                    Modifier
                } else {
                    Modifier.chromeClickable(enabled = !item.disabled, corner = 12.dp) {
                        action(item.action, "", 0.0)
                    }
                },
            )
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(item.title, color = pageInk, fontSize = 14.sp, fontWeight = FontWeight.Medium, lineHeight = 21.sp)
            // The subtitle sits under the title only for toggles and actionable rows. Plain rows
            // show it on the right instead.
            if ((isToggle || item.action.isNotBlank()) && item.subtitle.isNotBlank()) Text(item.subtitle, color = pageMuted, fontSize = 12.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 2.dp))
        }
        if (isToggle)
            // The switch is controlled by item.selected and drops the new checked value it
            // receives. It changes only when the caller supplies a page with an updated item.
            Switch(item.selected, { action(item.action, "", 0.0) }, Modifier.semantics { contentDescription = item.title }, enabled = !item.disabled, colors = SwitchDefaults.colors(checkedThumbColor = palette.switchThumb, checkedTrackColor = palette.settingsAccentSurface, uncheckedThumbColor = pageMuted, uncheckedTrackColor = palette.switchTrack, uncheckedBorderColor = pageMuted))
        else if (item.action.isNotBlank()) PageIcon("chevron-right", pageMuted, Modifier.size(18.dp))
        else Text(item.subtitle, color = pageMuted, fontSize = 13.sp, lineHeight = 19.sp, textAlign = TextAlign.End, modifier = Modifier.weight(1f))
    }
}
