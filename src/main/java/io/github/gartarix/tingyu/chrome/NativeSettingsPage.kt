/*
 * Builds a native settings screen in Compose from a NativePage: a scrolling list of sections sits
 * beneath a glass header, and the header's title row reports its position back to the shared
 * top-glass state. That state supplies the list's top padding. Each section becomes one of three
 * things: the single-item "rear" card, a card of divided rows, or plain text. Every tappable
 * element forwards its action string to the caller's callback, with an empty string and 0.0 as the
 * other two arguments. Icons are looked up by section or item id, and "settings2" is used when an
 * id is missing.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun NativeSettingsPage(page: NativePage, modifier: Modifier, action: (String, String, Double) -> Unit) {
    // The bottom inset arrives in pixels and is converted to dp with the current density, so it
    // can be compared with the dp-based safe-area padding below.
    val bottomPx = LocalNativePageBottomPx.current
    val bottomPadding = with(LocalDensity.current) { bottomPx.toDp() }
    BoxWithConstraints(modifier) {
        // Windows narrower than 374dp get 18dp side margins instead of 22dp. The header row reuses
        // the same value, so the title lines up with the cards.
        val side = if (maxWidth < 374.dp) 18.dp else 22.dp
        val topGlassSurface = page.surfaceColors()
        // The state is seeded with safeTop plus 84. The header row further down reports its window
        // y and height to this same object, and its contentTop becomes the list's top padding.
        val topGlassState = rememberTyTopGlassState(page.safeTop + 84f)
        Box(Modifier.fillMaxSize()) {
            // The scrolling content is the first child of the Box. The glass surface and
            // foreground added after it are drawn on top, so the list scrolls underneath the
            // header.
            TyTopGlassContentLayer(topGlassState, topGlassSurface, null, null, Modifier.fillMaxSize()) {
                val groupListState = rememberLazyListState()
                LazyColumn(
                    Modifier.fillMaxSize(),
                    groupListState,
                    PaddingValues(
                        start = side,
                        top = topGlassState.contentTop,
                        end = side,
                        bottom = maxOf((24 + page.safeBottom).dp, bottomPadding),
                    ),
                ) {
                    page.sections.forEach { section ->
                        item(key = section.id) {
                            Column(Modifier.padding(bottom = 16.dp)) {
                                // A blank title suppresses the whole header row, icon included.
                                if (section.title.isNotBlank()) {
                                    Row(
                                        Modifier.padding(start = 2.dp, end = 2.dp, bottom = 8.dp).height(20.dp),
                                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        PageIcon(GroupIcons[section.id] ?: "settings2", LocalInterfacePalette.current.settingsGroup, Modifier.size(16.dp))
                                        Text(section.title, color = LocalInterfacePalette.current.settingsGroup, fontSize = 13.sp, lineHeight = 20.sp)
                                    }
                                }
                                // The id check comes before the layout check, so a section with id
                                // "rear" always uses the rear card, whatever its layout says.
                                if (section.id == "rear") NativeRearSettings(section, action)
                                else if (section.layout == "rows") SettingsCard {
                                    section.items.forEachIndexed { index, item ->
                                        if (index > 0) Box(Modifier.fillMaxWidth().padding(start = 62.dp, end = 14.dp).height(1.dp).background(LocalInterfacePalette.current.settingsDivider))
                                        NativeSettingsRow(item, action = action)
                                    }
                                } else Text(section.text, color = pageMuted, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
            TyTopGlassSurface(topGlassState, topGlassSurface)
            TyTopGlassForeground {
                Row(
                    Modifier.fillMaxWidth()
                        .padding(start = side, top = (page.safeTop + 24).dp, end = side, bottom = 20.dp)
                        .heightIn(min = 40.dp)
                        .onGloballyPositioned { coordinates ->
                            topGlassState.reportHeader(
                                coordinates.positionInWindow().y,
                                coordinates.size.height,
                            )
                        },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text(
                        page.title,
                        Modifier.weight(1f),
                        color = topGlassForegroundColor(LocalInterfacePalette.current.settingsInk, LocalInterfacePalette.current.topInk),
                        fontSize = 32.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = (-1.28).sp,
                        lineHeight = 40.sp,
                    )
                }
            }
        }
    }
}

/**
 * Rounded card container for rows. Clipping comes before the background so the fill takes the 14dp
 * corners, and the border is drawn with the same shape.
 */
@Composable
private fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(LocalInterfacePalette.current.card)
            .border(1.dp, LocalInterfacePalette.current.border, RoundedCornerShape(14.dp)),
        content = content,
    )
}

/**
 * One settings row: an icon bubble, a title with an optional subtitle, and a trailing secondary
 * link or chevron. Tapping the row sends item.action to the callback.
 */
@Composable
private fun NativeSettingsRow(
    item: NativePageItem,
    modifier: Modifier = Modifier,
    inset: Dp = 14.dp,
    action: (String, String, Double) -> Unit,
) {
    // The row reacts to taps only when it has an action and is not disabled.
    val clickable = item.action.isNotBlank() && !item.disabled
    Row(
        modifier.fillMaxWidth().heightIn(min = 48.dp).chromeClickable(clickable, corner = 12.dp) {
            action(item.action, "", 0.0)
        }.padding(horizontal = inset, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(34.dp).clip(RoundedCornerShape(999.dp)).background(LocalInterfacePalette.current.settingsIconSurface),
            contentAlignment = Alignment.Center,
        ) {
            PageIcon(SettingIcons[item.id] ?: "settings2", LocalInterfacePalette.current.settingsIcon, Modifier.size(21.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(item.title, color = LocalInterfacePalette.current.settingsInk, fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 19.sp)
            // The subtitle takes the accent colour when the item is selected, otherwise the muted
            // colour. A blank subtitle is not drawn at all.
            if (item.subtitle.isNotBlank()) Text(
                item.subtitle,
                Modifier.padding(top = 2.dp),
                color = if (item.selected) LocalInterfacePalette.current.settingsAccentSurface else LocalInterfacePalette.current.settingsMuted,
                fontSize = 11.sp,
                lineHeight = 16.5.sp,
            )
        }
        // The trailing slot is chosen in order: a secondary link if secondary is set, otherwise a
        // chevron if action is set, otherwise nothing. The chevron does not depend on disabled.
        if (item.secondary.isNotBlank()) {
            Text(
                item.secondaryLabel,
                Modifier.chromeClickable(corner = 8.dp) { action(item.secondary, "", 0.0) }.padding(vertical = 10.dp),
                color = LocalInterfacePalette.current.settingsAccentSurface,
                fontSize = 11.sp,
            )
        } else if (item.action.isNotBlank()) PageIcon("chevron-right", LocalInterfacePalette.current.settingsChevron, Modifier.size(18.dp))
    }
}

/**
 * Card for the "rear" section. It shows only the first item and renders nothing when the section
 * has no items. It is clickable whenever the item is not disabled, even if its action is blank,
 * and it uses a fixed captions icon with the pageInk and pageMuted colours.
 */
@Composable
private fun NativeRearSettings(section: NativePageSection, action: (String, String, Double) -> Unit) {
    val item = section.items.firstOrNull() ?: return
    SettingsCard {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 68.dp).chromeClickable(!item.disabled, corner = 12.dp) { action(item.action, "", 0.0) }
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(34.dp).clip(RoundedCornerShape(999.dp)).background(LocalInterfacePalette.current.settingsIconSurface),
                contentAlignment = Alignment.Center,
            ) { PageIcon("captions", LocalInterfacePalette.current.settingsIcon, Modifier.size(21.dp)) }
            Column(Modifier.weight(1f)) {
                Text(item.title, color = pageInk, fontSize = 14.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp)
                // The subtitle is limited to one line and ends with an ellipsis when it is too
                // long.
                Text(item.subtitle, color = pageMuted, fontSize = 12.sp, lineHeight = 18.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            PageIcon("chevron-right", pageMuted, Modifier.size(18.dp))
        }
    }
}

/**
 * Maps setting item ids to icon names for the rows; ids not listed here get "settings2" at the
 * call site.
 */
private val SettingIcons = mapOf(
    "appearance" to "sparkles", "general" to "languages", "playback" to "play-circle", "interaction" to "keyboard",
    "integration" to "server", "storage" to "database", "graphics" to "gauge", "lab" to "flask-conical",
    "developer" to "terminal", "about" to "circle-help", "adaptation" to "smartphone", "state" to "activity",
    "guide" to "info", "coffee" to "coffee", "community" to "messages-square",
)
/**
 * Maps section ids to icon names for the group headers; unlisted ids also fall back to
 * "settings2".
 */
private val GroupIcons = mapOf(
    "rear" to "captions", "appearance" to "sparkles", "controls" to "play-circle",
    "connections" to "database", "system" to "settings2", "support" to "heart",
)
