/*
 * Renders a media detail page from a NativePage that has intro, controls and tracks sections, and
 * falls back to NativeDirectoryPage when any of them is missing. MediaDetailScaffold gathers list,
 * header, palette, search and visibility state and passes all of it to MediaDetailBody.
 * closeSearch is shared by the back handler to collapse the search field.
 */
package io.github.gartarix.tingyu.chrome

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import kotlin.math.roundToInt

/**
 * The getter reads the current palette on each access, so it is only usable during composition.
 */
private val PlaylistJade: Color
    @Composable get() = LocalInterfacePalette.current.mediaAccent

@Composable
fun MediaDetailScaffold(page: NativePage, modifier: Modifier, action: (String, String, Double) -> Unit) {
    val intro = page.sections.firstOrNull { it.id == "intro" }
    val iconItem = intro?.items?.firstOrNull()
    val controls = page.sections.firstOrNull { it.id == "controls" }
    val section = page.sections.firstOrNull { it.id == "tracks" }
    if (intro == null || iconItem == null || controls == null || section == null) {
        NativeDirectoryPage(page, modifier, action)
        return
    }
    val toolbarItems = page.sections.firstOrNull { it.id == "toolbar" }?.items ?: emptyList()
    val cache = rememberNativeRows(page.key, section)
    val state = rememberLazyListState()
    // Jumps back to the top whenever the tracks data key changes.
    LaunchedEffect(section.dataKey) { state.scrollToItem(0) }
    val palette = page.surfaceColors()
    val glass = rememberTyTopGlassState(page.safeTop + 52f)
    val filterSection = page.sections.firstOrNull { it.layout == "input" }
    // Keyed on page.key, so navigating to another page resets the search state.
    val searchExpanded = remember(page.key) { mutableStateOf(false) }
    val manager = LocalFocusManager.current
    val hasFilter = filterSection != null
    // Search opens when an input section appears and closes when it goes away; this also runs on
    // first composition.
    LaunchedEffect(hasFilter) { searchExpanded.value = filterSection != null }
    BackHandler(searchExpanded.value) { closeSearch(manager, searchExpanded) }
    // Track n sits at list index n + 1, the same offset the locate scroll uses; derivedStateOf
    // only signals when the boolean flips.
    val currentRowVisible = remember(section.activeIndex) {
        derivedStateOf {
            state.layoutInfo.visibleItemsInfo.any { it.index == section.activeIndex + 1 }
        }
    }
    val locateDensity = LocalDensity.current
    // On a locate request, scroll the active track just below the glass header.
    LaunchedEffect(section.locateRevision) {
        // A revision of 0 means no request yet, and a negative activeIndex means no active track.
        if (section.locateRevision > 0L && section.activeIndex >= 0) {
            // With headerBottomDp 100 at density 2, the gap is (100 + 44) × 2 = 288 px, and the
            // negative offset leaves that space above the row.
            val gap = with(locateDensity) { Dp(glass.headerBottomDp + 32 + 12).toPx() }.roundToInt()
            state.animateScrollToItem(section.activeIndex + 1, -gap)
        }
    }
    BoxWithConstraints(modifier = modifier) { MediaDetailBody(toolbarItems, section, page, glass, palette, iconItem, state, intro, controls, action, cache, filterSection, manager, searchExpanded, currentRowVisible, this) }
}

// Title of the toolbar item with the given id, or an empty string.
internal fun mediaDetailScaffoldLabel(items: List<NativePageItem>, id: String): String =
    items.firstOrNull { it.id == id }?.title ?: ""

internal fun closeSearch(manager: FocusManager, searchExpanded: MutableState<Boolean>) {
    manager.clearFocus()
    searchExpanded.value = false
}
