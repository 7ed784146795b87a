/*
 * Builds a media detail screen from a NativePage by choosing a hero item and a main track section,
 * caching each section's visible rows in a NativeRowsCache, and listing the hero row and the
 * remaining sections in a LazyColumn. That list sits under a top glass layer, with a surface and a
 * header bar drawn over it. User input reaches the caller through onAction as an action id, a
 * target string and a number. A bottom-end locate button appears only when the page offers a
 * "locateCurrent" action.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp

@Composable
fun MediaDetailScaffold(page: NativePage, onAction: (String, String, Double) -> Unit) {
    val nativeRows = remember { NativeRowsCache() }
    val playlistListState = rememberLazyListState()
    val template = nativeTemplate(page)
    // The cover item named by the template wins, then the first HERO item; if neither exists, the
    // composable returns and draws nothing.
    val item = page.items.firstOrNull { it.id == template.coverItemId }
        ?: page.items.firstOrNull { it.kind == NativeItemKind.HERO }
        ?: return
    // viewKey is the result key, or the hero's mediaKey when that key is empty. It keys the glass
    // state and the filter flag, so both reset when it changes.
    val viewKey = page.resultKey.ifEmpty { item.mediaKey }
    // Preference order: the first expanded section whose id ends in "playlist", then any expanded
    // section, then the first section. A page with no sections draws nothing.
    val trackSection = page.sections.firstOrNull { it.id.endsWith("playlist") && !it.collapsed }
        ?: page.sections.firstOrNull { !it.collapsed }
        ?: page.sections.firstOrNull()
        ?: return
    val pageActions = page.actions
    // The rows are recomputed only when the cache, the page or the chosen section changes.
    val trackItems = remember(nativeRows, page, trackSection) {
        nativeRows.section(page, trackSection) { visibleSectionItems(page, it) }
    }
    // A section's non-negative activeIndex wins. Otherwise the hero's position in trackItems is
    // used, else -1. For example, with track keys [a, b, c] and hero b, the result is 1.
    val activeIndex = page.sections.firstOrNull { it.activeIndex >= 0 }?.activeIndex
        ?: if (item.mediaKey in trackItems.map { it.mediaKey }) trackItems.indexOfFirst { it.mediaKey == item.mediaKey } else -1
    val topPalette = remember(item.image) { mediaTopGlassPalette(item.image) }
    val manager = LocalFocusManager.current
    val topGlass = rememberTyTopGlassState(viewKey, 190.dp)
    val playlistFilterOpen = remember(viewKey) { mutableStateOf(false) }
    val currentRowVisible by remember { mutableStateOf(true) }

    // Returns the matching action's title, or an empty string when no action has that id.
    fun label(id: String): String = pageActions.firstOrNull { it.id == id }?.title.orEmpty()

    BoxWithConstraints(Modifier.fillMaxSize().background(Background)) {
        // Below 500dp of height, the list's top padding drops from 18dp to 8dp past the glass
        // content top.
        val compact = maxHeight < 500.dp
        val width = maxWidth
        val height = maxHeight
        Box(Modifier.fillMaxSize()) {
            TyTopGlassContentLayer(
                state = topGlass,
                palette = topPalette,
                imageUrl = item.image,
                height = height,
                modifier = Modifier.fillMaxSize(),
            ) {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    state = playlistListState,
                    contentPadding = PaddingValues(top = topGlass.contentTop + if (compact) 8.dp else 18.dp, bottom = (page.bottomClearance + page.safeBottom).dp),
                ) {
                    item(key = item.mediaKey) {
                        HeroText(page, item, trackSection, onAction, trackItems, compact, width)
                    }
                    // Each later section gets its own item keyed "section:" plus its id, and its
                    // rows come from the same cache.
                    nativeSectionsAfterHero(page, trackSection).forEachIndexed { sectionIndex, section ->
                        val cards = nativeRows.section(page, section) { visibleSectionItems(page, it) }
                        item(key = "section:${section.id}") {
                            // BROWSE and POSTER cards send their target with 0.0. Cover cards send
                            // 1.0 when wide, and their play callback does nothing.
                            NativeHList(section, cards, activeIndex, page.sections.size > 1, onAction) { rail, index ->
                                if (section.cardShape == io.github.gartarix.tingyu.data.NativeCardShape.BROWSE) BrowsePosterCard(rail, index, compact = true) { target -> onAction(section.action, target, 0.0) }
                                else if (section.cardShape == io.github.gartarix.tingyu.data.NativeCardShape.POSTER) PosterCard(rail, index, compact = true) { target -> onAction(section.action, target, 0.0) }
                                else CoverCard(rail, index, onPlay = { _, _ -> }, onOpen = { target, wide -> onAction(section.action, target, if (wide) 1.0 else 0.0) })
                            }
                            // The 2dp spacer follows only the first section, and only when the
                            // page has more than one section.
                            if (page.sections.size > 1 && sectionIndex == 0) Spacer(Modifier.height(2.dp))
                        }
                    }
                }
            }
            // Drawn after the content layer, so the surface and then the header stack above the
            // scrolling list.
            TyTopGlassSurface(
                state = topGlass,
                palette = topPalette,
            )
            TyTopGlassForeground {
                HeaderBar(
                    page = page,
                    onAction = { action, message, flag ->
                        if (action == NativeAction.FILTERS) {
                            // FILTERS also flips the local flag, but every action, this one
                            // included, is still passed on.
                            playlistFilterOpen.value = !playlistFilterOpen.value
                        }
                        onAction(action, message, flag)
                    },
                    section = trackSection,
                    actions = pageActions,
                    landscape = topGlass.isLandscape,
                    parentFocusManager = manager,
                )
            }
        }
        // Offer a jump back to the current row when it is off screen or not known.
        if (pageActions.any { it.id == "locateCurrent" } && (!currentRowVisible || trackSection.activeIndex < 0)) {
            // The button sits 74dp above the safe bottom inset.
            Box(Modifier.align(Alignment.BottomEnd).padding(end = 18.dp, bottom = (page.safeBottom + 74).dp)) {
                // remember keyed on onAction keeps one click lambda until the callback itself
                // changes.
                PlaylistLocateButton(
                    label("locateCurrent"),
                    remember(onAction) { { onAction("locateCurrent", "", 0.0) } },
                )
            }
        }
    }
}
