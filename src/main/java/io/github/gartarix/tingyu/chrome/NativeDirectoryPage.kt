package io.github.gartarix.tingyu.chrome

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun NativeDirectoryPage(
    page: NativePage,
    modifier: Modifier,
    action: (String, String, Double) -> Unit,
) {
    // When reduced is set, every animation on this page runs with zero duration.
    val reduced = LocalLiquidReduced.current
    var currentScreenOffset by remember { mutableStateOf(Offset.Zero) }
    // Keyed on page.key, so moving to another page always starts with the search overlay closed.
    var overlayPage by remember(page.key) { mutableStateOf(false) }
    var buttonBounds by remember { mutableStateOf<Rect?>(null) }
    // The first input section, if any, feeds the search overlay.
    val searchSection = page.sections.firstOrNull { it.layout == "input" }
    // Enabled only while the overlay is open, so back closes the overlay first and leaves the page
    // only after that.
    BackHandler(overlayPage) { overlayPage = false }
    BoxWithConstraints(modifier.pageOrigin { currentScreenOffset = it }) {
        // Windows at least 840dp wide get the wide padding.
        val desktopPage = maxWidth >= 840.dp
        // Library pages are detected by the key prefix alone, and that choice drives the header
        // layout, row height and artwork below.
        val compactLibrary = page.key.startsWith("library:")
        // For example, a 900dp-wide window at most 600dp tall gets 108dp; a 380dp-wide library
        // page gets 18dp.
        val contentEdgePadding = if (desktopPage) {
            if (maxHeight <= 600.dp) 108.dp else 116.dp
        } else if (compactLibrary && maxWidth >= 374.dp) {
            18.dp
        } else {
            16.dp
        }
        val trailingEdgePadding = when {
            desktopPage -> 32.dp
            compactLibrary && maxWidth >= 374.dp -> 18.dp
            else -> 16.dp
        }
        // Each rows section gets its own cache, wrapped in key(section.id) so it stays with the
        // same section when sections are added, removed or reordered. Without the key, remember
        // inside this loop would match caches by position and hand one section's rows to another.
        val responses = page.sections
            .filter { it.layout == "rows" && it.id != "intro" }
            .associate { section -> section.id to key(section.id) { rememberNativeRows(page.key, section) } }
        val scrollState = rememberLazyListState()
        // The key joins the id and dataKey of every rows section except intro, so it changes when
        // any section's data changes or when a section appears or disappears.
        val restoreKey = page.sections
            .filter { it.layout == "rows" && it.id != "intro" }
            .map { it.id to it.dataKey }
            .toString()
        // Saved across recreation and seeded with the current key, so the first composition and a
        // restored screen never scroll; only a later change in the row sections does.
        var savedRestoreKey by rememberSaveable { mutableStateOf(restoreKey) }
        // Jump back to the top once the data behind the row sections changes.
        LaunchedEffect(restoreKey) {
            // A restored screen already has a matching saved key, so it keeps its scroll position.
            if (savedRestoreKey != restoreKey) {
                savedRestoreKey = restoreKey
                scrollState.scrollToItem(0)
            }
        }
        val colors = page.surfaceColors()
        // The library header is much taller, so its glass starts from 240 below the safe top
        // instead of 52.
        val glass = rememberTyTopGlassState(
            page.safeTop + if (compactLibrary) 240f else 52f,
        )
        Box(Modifier.fillMaxSize()) {
            TyTopGlassContentLayer(glass, colors, null, null, Modifier.fillMaxSize()) {
                // While the overlay is open the list moves down by the search bar height plus
                // 16dp, so the first rows sit below the open bar.
                val inputTopOffset by animateDpAsState(
                    targetValue = if (overlayPage) NativeSearchBarHeight + 16.dp else 0.dp,
                    animationSpec = tween(if (reduced) 0 else 240),
                    label = "dir-list-top",
                )
                // The bottom padding adds bottomClearance to safeBottom, so the last row can
                // scroll clear of whatever covers the bottom edge.
                LazyColumn(
                    Modifier.fillMaxSize(),
                    state = scrollState,
                    contentPadding = PaddingValues(
                        start = contentEdgePadding,
                        top = glass.contentTop + inputTopOffset,
                        end = trailingEdgePadding,
                        bottom = (page.bottomClearance + page.safeBottom).dp,
                    ),
                ) {
                    page.sections.forEach { section ->
                        if (section.id == "intro") {
                            item(section.id) {
                                Column(
                                    modifier = Modifier.padding(top = 4.dp, bottom = 13.dp),
                                ) {
                                    Text(
                                        text = page.title,
                                        color = pageInk,
                                        fontSize = 27.sp,
                                        fontWeight = FontWeight.Bold,
                                        lineHeight = 34.sp,
                                    )
                                    // Only the first intro item is shown; an intro with no items
                                    // shows just the title.
                                    section.items.firstOrNull()?.let { item ->
                                        var expanded by remember(item.subtitle) { mutableStateOf(false) }
                                        // Text over 90 characters or with any line break can
                                        // expand. Shorter single-line text is shown in full with
                                        // no toggle and no click.
                                        val canExpand = item.subtitle.length > 90 ||
                                            item.subtitle.contains('\n')
                                        Row(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .padding(top = 12.dp),
                                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                                            verticalAlignment = Alignment.CenterVertically,
                                        ) {
                                            PageArtwork(
                                                item.image,
                                                Modifier.size(88.dp),
                                                12.dp,
                                            )
                                            Column(
                                                modifier = Modifier
                                                    .weight(1f)
                                                    .animateContentSize(
                                                        animationSpec = tween(if (reduced) 0 else 220),
                                                    )
                                                    .then(
                                                        if (canExpand) {
                                                            Modifier.chromeClickable(
                                                                corner = 10.dp,
                                                            ) {
                                                                expanded = !expanded
                                                            }
                                                        } else {
                                                            Modifier
                                                        },
                                                    ),
                                            ) {
                                                Text(
                                                    text = item.subtitle,
                                                    color = pageMuted,
                                                    fontSize = 13.sp,
                                                    lineHeight = 20.sp,
                                                    maxLines = if (expanded || !canExpand) Int.MAX_VALUE else 3,
                                                    overflow = TextOverflow.Ellipsis,
                                                )
                                                if (canExpand) {
                                                    Text(
                                                        text = if (expanded) "收起" else "展开简介",
                                                        color = pageAccent,
                                                        fontSize = 12.sp,
                                                        modifier = Modifier.padding(top = 4.dp),
                                                    )
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (section.layout == "rows") {
                            // getValue never misses here: responses holds every rows section
                            // except intro, and intro is taken by the branch above.
                            pagedNativeRows(
                                page = page,
                                section = section,
                                cache = responses.getValue(section.id),
                                height = if (compactLibrary) 66 else 62,
                                action = action,
                                art = if (compactLibrary) 50.dp else null,
                            )
                        } else if (!compactLibrary && section.id == "play" && page.key.contains("artist:")) {
                            // The play pill appears only on artist pages outside the library,
                            // using the first item.
                            item(section.id) {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(bottom = 16.dp),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    section.items.firstOrNull()?.let { item ->
                                        PagePill(
                                            text = item.title,
                                            onClick = { action(item.action, "", 0.0) },
                                            selected = true,
                                            enabled = !item.disabled,
                                            height = 36.dp,
                                            leading = "play",
                                        )
                                    }
                                }
                            }
                        } else if (!compactLibrary && section.layout == "chips") {
                            // Library pages draw their chip rows in the collapsible header, so the
                            // list skips them.
                            item(section.id) {
                                NativeSourceTabs(
                                    section = section,
                                    modifier = Modifier.padding(bottom = 12.dp),
                                    action = action,
                                )
                            }
                        } else if (!compactLibrary && section.layout == "input") {
                            // Library pages show a read-only search field in the header instead,
                            // so the list skips the input.
                            item(section.id) {
                                Box(Modifier.padding(bottom = 10.dp)) {
                                    NativePageInput(
                                        section = section,
                                        action = action,
                                    )
                                }
                            }
                        } else if (section.layout == "message" && section.text.isNotBlank()) {
                            item(section.id) {
                                Text(
                                    section.text,
                                    color = pageMuted,
                                    fontSize = 13.sp,
                                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 20.dp),
                                )
                            }
                        }
                        // The spinner follows any busy section, even one whose own branch draws
                        // nothing.
                        if (section.busy) item(section.id + ":busy") {
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 16.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                CircularProgressIndicator(Modifier.size(22.dp), color = pageAccent, strokeWidth = 2.dp)
                            }
                        }
                        // A retry pill appears in the list only when the message has both text and
                        // an action. On library pages, messages with an action but blank text are
                        // shown as pills in the header.
                        if (section.more.isNotBlank() && section.text.isNotBlank()) {
                            item(section.id + ":retry") {
                                PagePill(section.moreLabel, { action(section.more, "", 0.0) })
                            }
                        }
                    }
                }
            }

            // The glass surface is drawn over the scrolled content, and the header is drawn on top
            // of both.
            TyTopGlassSurface(glass, colors)
            TyTopGlassForeground {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = (page.safeTop + if (compactLibrary) 36 else 8).dp)
                        .onGloballyPositioned {
                            glass.reportHeader(it.positionInWindow().y, it.size.height)
                        },
                ) {
                    if (compactLibrary) {
                        // The whole library header folds away while the search overlay is open.
                        AnimatedVisibility(
                            visible = !overlayPage,
                            enter = expandVertically(animationSpec = tween(if (reduced) 0 else 240)),
                            exit = shrinkVertically(animationSpec = tween(if (reduced) 0 else 240)),
                        ) {
                            Column {
                                Row(
                                    modifier = Modifier
                                        .padding(
                                            start = contentEdgePadding + 4.dp,
                                            end = trailingEdgePadding + 4.dp,
                                            bottom = 16.dp,
                                        )
                                        .heightIn(min = 44.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    PageHeading(page, Modifier.weight(1f), true, action)
                                    page.sections.firstOrNull { it.id == "library-tools" }?.let { tools ->
                                        ChromeButton(
                                            tools.title,
                                            size = 40.dp,
                                            onClick = { action(tools.action, "", 0.0) },
                                        ) {
                                            PageIcon("settings", pageInk, Modifier.size(20.dp))
                                        }
                                    }
                                }
                                // Sort chips are left out here: song-sort becomes a menu beside
                                // the search field and sort gets its own row below.
                                page.sections
                                    .filter { it.layout == "chips" && it.id != "sort" && it.id != "song-sort" }
                                    .forEach { tabs ->
                                        NativeSourceTabs(
                                            section = tabs,
                                            modifier = Modifier.padding(
                                                start = contentEdgePadding,
                                                end = trailingEdgePadding,
                                                bottom = 12.dp,
                                            ),
                                            action = action,
                                        )
                                    }
                                // Only messages with an action and blank text go here; messages
                                // that have text stay in the list.
                                page.sections
                                    .filter { it.layout == "message" && it.more.isNotBlank() && it.text.isBlank() }
                                    .forEach { message ->
                                        Box(
                                            Modifier.padding(
                                                start = contentEdgePadding,
                                                end = trailingEdgePadding,
                                                bottom = 8.dp,
                                            ),
                                        ) {
                                            PagePill(message.moreLabel, { action(message.more, "", 0.0) })
                                        }
                                    }
                                page.sections.firstOrNull { it.layout == "input" }?.let { input ->
                                    val songSort = page.sections.firstOrNull { it.id == "song-sort" }
                                    Row(
                                        modifier = Modifier.padding(
                                            start = contentEdgePadding,
                                            end = trailingEdgePadding,
                                            bottom = 14.dp,
                                        ),
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        // The inline field only anchors and opens the search overlay.
                                        Box(
                                            Modifier
                                                .weight(1f)
                                                .pageAnchor(currentScreenOffset) { buttonBounds = it }
                                                .chromeClickable(corner = 18.dp) { overlayPage = true },
                                        ) {
                                            // Read-only: tapping opens the overlay, where the
                                            // typing happens.
                                            NativePageInput(input, action, passive = true)
                                        }
                                        // With no options the menu is hidden and the field takes
                                        // the full width.
                                        if (songSort != null && songSort.items.isNotEmpty()) {
                                            LibrarySortMenu(songSort, action)
                                        }
                                    }
                                }
                                page.sections.firstOrNull { it.id == "sort" }?.let { sort ->
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(
                                                start = contentEdgePadding,
                                                end = trailingEdgePadding,
                                                bottom = 8.dp,
                                            )
                                            .heightIn(min = 34.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Text(
                                            sort.title,
                                            Modifier.weight(1f),
                                            color = pageInk,
                                            fontSize = 17.sp,
                                            fontWeight = FontWeight.SemiBold,
                                        )
                                        if (sort.items.isNotEmpty()) {
                                            PageSort(sort, action)
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // The back bar sits 8dp outside the content edges on each side.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(
                                    start = contentEdgePadding - 8.dp,
                                    end = trailingEdgePadding - 8.dp,
                                )
                                .height(44.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            ChromeButton(
                                "返回",
                                size = 42.dp,
                                onClick = { action(page.leading, "", 0.0) },
                            ) {
                                PageIcon("back", pageInk, Modifier.size(20.dp))
                            }
                            Spacer(Modifier.weight(1f))
                            // The more button appears only when the page has a trailing action.
                            if (page.trailing.isNotBlank()) {
                                ChromeButton(
                                    "更多",
                                    size = 42.dp,
                                    onClick = { action(page.trailing, "", 0.0) },
                                ) {
                                    PageIcon("more", pageInk, Modifier.size(20.dp))
                                }
                            }
                        }
                    }
                }
            }
        }
        // Drawn after the Box so it covers the list and the header. It appears only on library
        // pages that have an input section.
        if (compactLibrary && searchSection != null) {
            NativeSearchOverlay(
                visible = overlayPage,
                section = searchSection,
                action = action,
                safeTop = page.safeTop.dp,
                origin = buttonBounds,
                onRequestClose = { overlayPage = false },
            )
        }
    }
}

fun LazyListScope.pagedNativeRows(
    page: NativePage,
    section: NativePageSection,
    cache: NativeRowsCache,
    height: Int,
    action: (String, String, Double) -> Unit,
    art: Dp? = null,
) {
    val plain = art == null
    // Keys include dataKey, so after a data change every row gets a fresh key and no row keeps
    // state from the old data at the same index.
    items(
        section.total,
        key = { index -> section.id + ":" + section.dataKey + ":" + index },
    ) { index ->
        val item = cache.get(section, index)
        if (item != null) {
            // Only the songs section of the search page marks the row whose id equals activeKey as
            // selected; elsewhere rows keep their own selected flag.
            val shown = if (page.id == "search" && section.id == "songs") {
                item.copy(selected = item.id == section.activeKey)
            } else {
                item
            }
            NativePageRow(
                shown,
                height.dp,
                art ?: 40.dp,
                if (plain) 14 else 15,
                if (plain) 11 else 12,
                plain,
                playing = section.playing,
                alwaysArt = !plain || section.id == "songs",
                pending = item.id == section.pendingKey,
            ) { action(it, "", 0.0) }
        } else {
            // A blank row of the same height keeps scroll positions steady until the real row
            // arrives.
            Spacer(Modifier.height(height.dp))
            // A section with no request never loads anything, so its missing rows stay blank.
            if (section.request.isNotBlank()) {
                // Rows are requested in blocks of 100 per page session.
                LaunchedEffect(page.key, page.session, section.id, section.dataKey, index / 100) {
                    cache.load(page, section, index, action)
                }
            }
        }
    }
}

@Composable
fun LibrarySortMenu(
    section: NativePageSection,
    action: (String, String, Double) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    // The pill shows the first selected option's title, or the section title when none is
    // selected.
    val selected = section.items.firstOrNull { it.selected }
    Box {
        PagePill(
            selected?.title ?: section.title,
            { open = true },
            height = 38.dp,
            trailing = "chevron-down",
        )
        LiquidDropdown(open, { open = false }) {
            // Picking an option closes the menu before the action runs.
            section.items.forEach { item ->
                DropdownMenuItem(
                    text = {
                        Text(
                            item.title,
                            color = if (item.selected) pageAccent else pageInk,
                            fontSize = 14.sp,
                        )
                    },
                    onClick = {
                        open = false
                        action(item.action, "", 0.0)
                    },
                    trailingIcon = {
                        if (item.selected) {
                            PageIcon("check", pageAccent, Modifier.size(16.dp))
                        }
                    },
                )
            }
        }
    }
}
