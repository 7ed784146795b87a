/*
 * Builds the media detail screen: a lazy list holding a header, one row per track and trailing
 * message sections, with a glass top bar and an optional locate button drawn over it. Track rows
 * are read from a shared rows cache, and a fixed-height placeholder requests its row until it
 * arrives. A single callback taking a string, a string and a number is passed down every builder,
 * so each user action goes through it.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Builders for the lazy list body and the top toolbar of the media detail screen.

private fun LazyListScope.mediaDetailTracks(section: NativePageSection, page: NativePage, cover: NativePageItem, intro: NativePageSection, controls: NativePageSection, short: Boolean, width: Float, openPage: (String, String, Double) -> Unit, rows: NativeRowsCache) {
    item(key = "header") {
        MediaDetailHeader(cover, page.title, intro, controls, page.sections.firstOrNull { it.id == "songHeading" }, short, width, openPage)
    }
    // Keys join the section's dataKey and the index, so a new dataKey gives every row a new key.
    items(section.total, key = { "${section.dataKey}:$it" }) { index ->
        val loaded = rows.get(section, index)
        if (loaded != null) {
            // A row counts as selected when its id after the first ':' equals activeKey, e.g. id
            // "a:42" with activeKey "42". The number width is the larger digit count of total and
            // the row number, so 1234 tracks give 4.
            MediaDetailTrack(loaded.copy(selected = loaded.id.substringAfter(':') == section.activeKey), section.playing, maxOf(section.total.toString().length, loaded.number.length), openPage)
        } else {
            // The placeholder holds 52dp of space while the row is not in the cache.
            Spacer(Modifier.height(52.dp))
            // Keyed per block of 100 rows
            LaunchedEffect(page.key, page.session, section.dataKey, index / 100) {
                // The effect restarts when the page key, session or dataKey changes. The block
                // part stays fixed for a given index, e.g. 250 / 100 = 2.
                mediaDetailRowRequest(rows, index, page, openPage, section)
            }
        }
    }
    // The remaining message sections come after the tracks and are keyed by section id. LazyColumn
    // rejects duplicate keys, so these ids must differ from each other, from "header" and from the
    // row keys.
    page.sections.filter { it.layout == "message" && it.id != "songHeading" }.forEach { item(key = it.id) {
        // Text and the pill each appear only when their field is not blank.
        Column(Modifier.padding(18.dp)) { if (it.text.isNotBlank()) Text(it.text, color = pageMuted, fontSize = 12.sp); if (it.more.isNotBlank()) PagePill(it.moreLabel, { openPage(it.more, "", 0.0) }) }
    } }
}

@Composable
private fun MediaDetailTopBar(page: NativePage, state: TyTopGlassState, section: NativePageSection?, openPage: (String, String, Double) -> Unit, focusManager: FocusManager, searchOpen: MutableState<Boolean>, list: List<NativePageItem>) {
    // On every layout the bar reports its window y and height to the glass state.
    Column(Modifier.fillMaxWidth().padding(top = (page.safeTop + 8).dp).onGloballyPositioned { state.reportHeader(it.positionInWindow().y, it.size.height) }) {
        // Closing search goes through closeSearch with the focus manager. Closing the filter sends
        // "filterClose".
        MediaDetailToolbar(page.key, isSearchOpen(searchOpen), section, openPage, { closeSearch(focusManager, searchOpen) }, { openPage("filterClose", "", 0.0) }) {
            MediaDetailScaffoldActionRow(openPage, page, section, searchOpen, list)
        }
    }
}

private fun isSearchOpen(searchState: MutableState<Boolean>): Boolean = searchState.value

/**
 * Body of the playlist detail: the header and track rows under the top glass, the toolbar over it,
 * and a locate button while the current row is off screen (when the page offers "locateCurrent").
 */
@Composable
internal fun MediaDetailBody(toolbarItems: List<NativePageItem>, rows: NativePageSection, page: NativePage, glass: TyTopGlassState, palette: List<Color>, iconItem: NativePageItem, state: LazyListState, intro: NativePageSection, controls: NativePageSection, action: (String, String, Double) -> Unit, cache: NativeRowsCache, filterSection: NativePageSection?, manager: FocusManager, searchExpanded: MutableState<Boolean>, currentRowVisible: State<Boolean>, scope: BoxWithConstraintsScope) = with(scope) {
    // Heights under 500dp count as short, which cuts the list's top padding from 18dp to 8dp.
    val compact = maxHeight < 500.dp
    val width = maxWidth.value
    val height = maxHeight
    Box(Modifier.fillMaxSize()) {
        TyTopGlassContentLayer(glass, palette, iconItem.image, height, Modifier.fillMaxSize()) {
            // Bottom padding adds bottomClearance and safeBottom so the last rows can scroll clear
            // of the bottom.
            LazyColumn(Modifier.fillMaxSize(), state = state, contentPadding = PaddingValues(top = glass.contentTop + if (compact) 8.dp else 18.dp, bottom = (page.bottomClearance + page.safeBottom).dp)) {
                mediaDetailTracks(rows, page, iconItem, intro, controls, compact, width, action, cache)
            }
        }
        // Box draws later children on top, so the order is content, then glass surface, then
        // toolbar.
        TyTopGlassSurface(glass, palette)
        TyTopGlassForeground { MediaDetailTopBar(page, glass, filterSection, action, manager, searchExpanded, toolbarItems) }
    }
    // The button appears only if the toolbar has "locateCurrent" and either the current row is off
    // screen or activeIndex is negative.
    if (toolbarItems.any { it.id == "locateCurrent" } && (!currentRowVisible.value || rows.activeIndex < 0)) {
        Box(Modifier.align(Alignment.BottomEnd).padding(end = 18.dp, bottom = (page.safeBottom + 74).dp)) {
            PlaylistLocateButton(mediaDetailScaffoldLabel(toolbarItems, "locateCurrent")) { action("locateCurrent", "", 0.0) }
        }
    }
}
