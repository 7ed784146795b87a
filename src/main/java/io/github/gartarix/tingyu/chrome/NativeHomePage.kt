/*
 * Renders the native home screen in Compose from a `NativePage`: a vertical list of sections
 * scrolls beneath a glass header that holds the page heading. The window size picks the side
 * insets and whether the layout is wide or short. Each section is then routed by its layout
 * string, or in one case its id, to a hero rail, a card shelf, quick links, discover cards, a
 * two-column playlist grid, plain rows or a text note. The header reports its measured position to
 * a shared top-glass state, and that state's `contentTop` becomes the list's top padding. Every
 * tap is sent to the single `action` callback passed in from outside.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.SnapPosition
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Top-level home screen. `page` supplies the sections, the safe-area insets and the surface
 * colours, and `action` receives every tap from this tree and its children.
 */
@Composable
fun NativeHomePage(
    page: NativePage,
    modifier: Modifier,
    action: (String, String, Double) -> Unit,
) {
    // `maxWidth` and `maxHeight` come from the incoming constraints, so the insets and sizes below
    // adapt when the window is resized.
    BoxWithConstraints(modifier) {
        // Wide layouts get larger side insets; short only applies to wide, low windows.
        val desktop = maxWidth >= 840.dp
        // For example, a 1000×560 dp window is both desktop and compact, while a 1000×800 dp
        // window is desktop only.
        val compact = desktop && maxHeight <= 600.dp
        // Worked example: at 1000 dp wide and not compact, start is 116 and end is 32, so the
        // shelf viewport is 852 dp. On a 400 dp phone, both insets are 22 and the shelf viewport
        // is 356 dp.
        val start = (if (desktop) (if (compact) 108 else 116) else 22).dp
        val end = (if (desktop) 32 else 22).dp
        // The viewport is the width minus the side insets, so each "cards" entry sized to it
        // fits inside the padded row.
        val shelfViewportWidth = maxWidth - start - end
        // On narrow screens the hero rail is sized from the full width rather than the inset
        // width. Its own padding still applies the insets.
        val heroViewportWidth = if (desktop) shelfViewportWidth else maxWidth
        // One colour set is read here and handed to both the content layer and the glass surface,
        // so the two stay in step.
        val surfaces = page.surfaceColors()
        // Reserved header height: safe top, top gap, heading height and spacer.
        val topGlass = rememberTyTopGlassState(
            page.safeTop + (if (compact) 8 else 36) + (if (compact) 60 else 72) + 6,
        )
        // The three children of this Box are stacked in declaration order. The scrolling content
        // is drawn first, the glass surface over it, and the heading foreground on top.
        Box(Modifier.fillMaxSize()) {
            TyTopGlassContentLayer(
                state = topGlass,
                colors = surfaces,
                modifier = Modifier.fillMaxSize(),
            ) {
                // Holds the vertical scroll position. It is remembered here so that it survives
                // recomposition of the section list.
                val state = rememberLazyListState()
                // The top padding comes from the top-glass state, so the first section starts
                // below the header. The bottom padding adds the page's clearance to the safe-area
                // inset, so the last section can scroll clear of whatever sits below.
                LazyColumn(
                    Modifier.fillMaxSize(),
                    state,
                    contentPadding = PaddingValues(
                        top = topGlass.contentTop,
                        bottom = (page.bottomClearance + page.safeBottom).dp,
                    ),
                ) {
                    // Each section becomes zero, one or several lazy items. `when` takes the first
                    // branch that matches, so the order of the branches decides which one a
                    // section gets. A section that matches no branch and has blank text emits
                    // nothing at all.
                    page.sections.forEach { section ->
                        when {
                            // Keys are section ids, so section ids must be unique across the page.
                            // A duplicate key in the same LazyColumn makes Compose throw at
                            // runtime.
                            section.layout == "hero" -> item(section.id) {
                                NativeHeroRail(
                                    section = section,
                                    viewport = heroViewportWidth,
                                    start = start,
                                    end = end,
                                    wide = desktop,
                                    short = compact,
                                    action = action,
                                )
                            }

                            // Only these two ids get the horizontal shelf. A "cards" section with
                            // any other id falls through to the later branches: the playlist grid
                            // if its id is "playlists", otherwise only its text, if it has any.
                            section.layout == "cards" &&
                                section.id in setOf("recent", "localAlbums") -> item(section.id) {
                                // Heading and shelf share one lazy item, so they always scroll
                                // together.
                                Column(Modifier.padding(top = 4.dp)) {
                                    PageSectionHeading(
                                        section = section,
                                        modifier = Modifier.padding(
                                            start = start,
                                            end = end,
                                            bottom = 4.dp,
                                        ),
                                        action = action,
                                    )
                                    // The insets are given as content padding rather than outer
                                    // padding. This lines the first card up with the heading, yet
                                    // lets cards scroll edge to edge through the inset area.
                                    LazyRow(
                                        contentPadding = PaddingValues(
                                            start = start,
                                            end = end,
                                        ),
                                        horizontalArrangement = Arrangement.spacedBy(
                                            12.dp,
                                        ),
                                    ) {
                                        // Every card is exactly the shelf viewport wide, so one
                                        // card fills the visible row. For example, on a 400 dp
                                        // phone each card is 356 dp and the next card sits 12 dp
                                        // past the right inset. Item ids must be unique within the
                                        // section because they serve as keys.
                                        items(
                                            section.items,
                                            key = { it.id },
                                        ) { item ->
                                            NativePageCard(
                                                item = item,
                                                modifier = Modifier.width(
                                                    shelfViewportWidth,
                                                ),
                                                compact = !desktop,
                                                action = action,
                                            )
                                        }
                                    }
                                }
                            }

                            // Quick links are a fixed Row, not a lazy one, so all items share the
                            // width evenly whatever their count.
                            section.layout == "quickLinks" -> item(
                                section.id,
                            ) {
                                Row(
                                    Modifier.padding(
                                        start = start,
                                        top = 6.dp,
                                        end = end,
                                    ),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    // `remember` inside this loop is tied to call position, not to
                                    // item identity. Reordering items therefore hands an existing
                                    // interaction source to a different link.
                                    section.items.forEach { item ->
                                        val quickInteraction =
                                            remember { MutableInteractionSource() }
                                        val quickPressed by quickInteraction.collectIsPressedAsState()
                                        // The pressed state drives a small shrink, to 96%,
                                        // animated by `animateFloatAsState` instead of jumping.
                                        val quickScale by animateFloatAsState(
                                            if (quickPressed) 0.96f else 1f,
                                            label = "quick-press",
                                        )
                                        // `weight(1f)` gives each link an equal share; for
                                        // example, four links in a 356 dp row with three 8 dp gaps
                                        // get 83 dp each. The `graphicsLayer` scale and alpha
                                        // follow the press. The clickable passes null as the
                                        // indication, so the scale and fade are the only press
                                        // feedback. It is enabled only when the item is not
                                        // disabled and has a non-blank action.
                                        Column(
                                            Modifier
                                                .weight(1f)
                                                .graphicsLayer {
                                                    scaleX = quickScale
                                                    scaleY = quickScale
                                                    alpha = if (quickPressed) 0.85f else 1f
                                                }
                                                .clip(RoundedCornerShape(12.dp))
                                                .background(
                                                    LocalInterfacePalette.current.homeQuickCard,
                                                )
                                                .border(
                                                    1.dp,
                                                    LocalInterfacePalette.current.homeQuickBorder,
                                                    RoundedCornerShape(12.dp),
                                                )
                                                .clickable(
                                                    quickInteraction,
                                                    null,
                                                    !item.disabled && item.action.isNotBlank(),
                                                ) { action(item.action, "", 0.0) }
                                                .padding(vertical = 10.dp),
                                            verticalArrangement = Arrangement.spacedBy(5.dp),
                                            horizontalAlignment = Alignment.CenterHorizontally,
                                        ) {
                                            // A 999 dp corner radius is far larger than half of 32
                                            // dp, so the clip is a full circle.
                                            Box(
                                                Modifier
                                                    .size(32.dp)
                                                    .clip(RoundedCornerShape(999.dp))
                                                    .background(
                                                        LocalInterfacePalette.current.homeQuickSelected,
                                                    ),
                                                contentAlignment = Alignment.Center,
                                            ) {
                                                // When the item has no image name, the fixed icon
                                                // name "music2" is used instead.
                                                PageIcon(
                                                    item.image.ifBlank { "music2" },
                                                    pageInk.copy(.92f),
                                                    Modifier.size(15.dp),
                                                )
                                            }
                                            // Title and subtitle are each capped at one line with
                                            // an ellipsis, so the tiles keep the same height when
                                            // the text is long.
                                            Text(
                                                item.title,
                                                fontSize = 12.sp,
                                                lineHeight = 15.sp,
                                                maxLines = 1,
                                                overflow = TextOverflow.Ellipsis,
                                                color = pageInk,
                                            )
                                            Text(
                                                item.subtitle,
                                                fontSize = 10.sp,
                                                lineHeight = 13.sp,
                                                maxLines = 1,
                                                overflow = TextOverflow.Ellipsis,
                                                color = pageMuted,
                                            )
                                        }
                                    }
                                }
                            }

                            // Discover cards also sit in a plain Row, so the items split the width
                            // equally. The colours are chosen by position alone.
                            section.layout == "discoverCards" -> item(
                                section.id,
                            ) {
                                Column(Modifier.padding(top = 4.dp)) {
                                    PageSectionHeading(
                                        section = section,
                                        modifier = Modifier.padding(
                                            start = start,
                                            end = end,
                                            bottom = 6.dp,
                                        ),
                                        action = action,
                                    )
                                    Row(
                                        Modifier.padding(
                                            start = start,
                                            end = end,
                                        ),
                                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                                    ) {
                                        // The index decides the palette: the item at index 0 gets
                                        // one fixed set of colours, and every later item shares a
                                        // second set.
                                        section.items.forEachIndexed { index, item ->
                                            val discoverInteraction =
                                                remember { MutableInteractionSource() }
                                            val discoverPressed by discoverInteraction.collectIsPressedAsState()
                                            val discoverScale by animateFloatAsState(
                                                if (discoverPressed) 0.97f else 1f,
                                                label = "discover-press",
                                            )
                                            // Fixed start colour of the card's diagonal background
                                            // gradient, chosen by position.
                                            val gradientStart = if (
                                                index == 0
                                            ) {
                                                Color(0xFF16303C)
                                            } else {
                                                Color(
                                                    0xFF231B33,
                                                )
                                            }
                                            // Fixed end colour of the same gradient, again one
                                            // value for index 0 and one for the rest.
                                            val gradientEnd = if (
                                                index == 0
                                            ) Color(0xFF0F212B) else Color(0xFF15101F)
                                            // Translucent colour for the corner glow drawn in
                                            // `drawBehind` below.
                                            val coverReflection = if (
                                                index == 0
                                            ) Color(0x2E5FA8C0) else Color(0x2E8F72C9)
                                            // Same enablement rule as the quick links. A card with
                                            // a blank action is not clickable even when it is not
                                            // disabled.
                                            val discoverEnabled = !item.disabled &&
                                                item.action.isNotBlank()
                                            // `heightIn(min = 86.dp)` lets a card grow with its
                                            // content but never shrink below 86 dp. The press
                                            // scale here is 97%, milder than the quick links' 96%.
                                            Box(
                                                Modifier
                                                    .weight(1f)
                                                    .heightIn(min = 86.dp)
                                                    .graphicsLayer {
                                                        scaleX = discoverScale
                                                        scaleY = discoverScale
                                                        alpha = if (discoverPressed) 0.9f else 1f
                                                    }
                                                    .clip(RoundedCornerShape(14.dp))
                                                    .background(
                                                        Brush.linearGradient(
                                                            0f to
                                                                gradientStart,
                                                            1f to gradientEnd,
                                                        ),
                                                    )
                                                    .drawBehind {
                                                        // The radial glow is centred on the top-left corner
                                                        // for the first card and the top-right corner for
                                                        // the others. Its radius is 1.15 × the width, so on
                                                        // a 170 dp card it reaches about 195 dp.
                                                        drawRect(
                                                            Brush.radialGradient(
                                                                listOf(
                                                                    coverReflection,
                                                                    Color(0x00000000),
                                                                ),
                                                                Offset(
                                                                    if (
                                                                        index == 0
                                                                    ) {
                                                                        0f
                                                                    } else {
                                                                        size.width
                                                                    },
                                                                    0f,
                                                                ),
                                                                size.width * 1.15f,
                                                            ),
                                                        )
                                                        // A faint white sheen runs from the bottom-left
                                                        // corner to 60% of the width along the top edge.
                                                        // `drawBehind` paints both layers under the text and
                                                        // the play button.
                                                        drawRect(
                                                            Brush.linearGradient(
                                                                listOf(
                                                                    Color(0x0FFFFFFF),
                                                                    Color(0x00000000),
                                                                ),
                                                                Offset(
                                                                    0f,
                                                                    size.height,
                                                                ),
                                                                Offset(
                                                                    size.width * .6f,
                                                                    0f,
                                                                ),
                                                            ),
                                                        )
                                                    }
                                                    .clickable(
                                                        discoverInteraction,
                                                        null,
                                                        discoverEnabled,
                                                    ) { action(item.action, "", 0.0) },
                                            ) {
                                                // The 50 dp end padding keeps the text clear of the
                                                // play button, which takes 12 dp of inset plus 28 dp
                                                // of size, leaving a 10 dp gap.
                                                Column(
                                                    Modifier
                                                        .fillMaxWidth()
                                                        .padding(
                                                            start = 14.dp,
                                                            end = 50.dp,
                                                            top = 12.dp,
                                                            bottom = 10.dp,
                                                        ),
                                                ) {
                                                    Text(
                                                        item.title,
                                                        fontSize = 14.sp,
                                                        lineHeight = 19.sp,
                                                        fontWeight = FontWeight.SemiBold,
                                                        color = Color(0xF2FFFFFF),
                                                        maxLines = 1,
                                                        overflow = TextOverflow.Ellipsis,
                                                    )
                                                    Text(
                                                        item.subtitle,
                                                        Modifier.padding(top = 3.dp),
                                                        fontSize = 11.sp,
                                                        lineHeight = 15.sp,
                                                        color = Color(0xB8FFFFFF),
                                                        maxLines = 1,
                                                        overflow = TextOverflow.Ellipsis,
                                                    )
                                                }
                                                // Pinned to the bottom-end corner of the card. It
                                                // has its own clickable with the default indication
                                                // and the same enablement rule, and it sends the
                                                // same action as the card.
                                                Box(
                                                    Modifier
                                                        .align(Alignment.BottomEnd)
                                                        .padding(
                                                            end = 12.dp,
                                                            bottom = 10.dp,
                                                        )
                                                        .size(28.dp)
                                                        .clip(RoundedCornerShape(999.dp))
                                                        .background(
                                                            Color(0x2EFFFFFF),
                                                        )
                                                        .border(
                                                            1.dp,
                                                            Color(0x24FFFFFF),
                                                            RoundedCornerShape(999.dp),
                                                        )
                                                        .clickable(
                                                            enabled = !item.disabled &&
                                                                item.action.isNotBlank(),
                                                        ) {
                                                            // Same action string as the card itself, so tapping
                                                            // the button or the card has the same effect.
                                                            action(item.action, "", 0.0)
                                                        },
                                                    contentAlignment = Alignment.Center,
                                                ) {
                                                    // The play glyph is drawn in white at 13 dp, centred
                                                    // in the 28 dp circle.
                                                    ChromeGlyph(
                                                        "play",
                                                        Color.White,
                                                        Modifier.size(13.dp),
                                                    )
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // This branch matches on id, not layout, so it catches a "playlists"
                            // section of any layout that none of the earlier branches took.
                            section.id == "playlists" -> item(section.id) {
                                // Unlike the shelves, the whole grid is inset with outer padding,
                                // since it does not scroll sideways.
                                Column(
                                    Modifier.padding(
                                        start = start,
                                        top = 20.dp,
                                        end = end,
                                    ),
                                ) {
                                    PageSectionHeading(
                                        section = section,
                                        modifier = Modifier.padding(bottom = 4.dp),
                                        action = action,
                                    )
                                    // Items are laid out two per row. For example, 5 items give 3
                                    // rows, and every row after the first gets a 10 dp top gap.
                                    section.items.chunked(2)
                                        .forEachIndexed { rowIndex, pair ->
                                            Row(
                                                Modifier
                                                    .fillMaxWidth()
                                                    .padding(
                                                        top = if (rowIndex == 0) {
                                                            0.dp
                                                        } else {
                                                            10.dp
                                                        },
                                                    ),
                                                horizontalArrangement =
                                                    Arrangement.spacedBy(10.dp),
                                            ) {
                                                pair.forEach { item ->
                                                    NativeHomePlaylist(
                                                        item = item,
                                                        modifier = Modifier.weight(1f),
                                                        action = action,
                                                    )
                                                }
                                                // A lone last item keeps half the width, because the
                                                // spacer takes the weight that a second tile would
                                                // have had.
                                                if (pair.size < 2) {
                                                    Spacer(Modifier.weight(1f))
                                                }
                                            }
                                        }
                                }
                            }

                            // A "rows" section is split into separate lazy items, so long lists
                            // are composed lazily rather than all at once.
                            section.layout == "rows" -> {
                                // The ":heading" suffix keeps the heading's key apart from the
                                // section id. Row keys are plain item ids, so they must not
                                // collide with any other key in the list.
                                item(section.id + ":heading") {
                                    PageSectionHeading(
                                        section = section,
                                        modifier = Modifier.padding(
                                            start = start,
                                            end = end,
                                            bottom = 4.dp,
                                        ),
                                        action = action,
                                    )
                                }
                                // Each row is its own lazy item, keyed by item id, and inset with
                                // the page's side insets.
                                items(
                                    section.items,
                                    key = { it.id },
                                ) { item ->
                                    PageRow(
                                        item = item,
                                        modifier = Modifier.padding(
                                            start = start,
                                            end = end,
                                        ),
                                        action = action,
                                    )
                                }
                            }

                            // The fallback for any section not matched above: its text is shown
                            // when present, otherwise the section adds nothing.
                            section.text.isNotBlank() -> item(section.id) {
                                Text(
                                    section.text,
                                    Modifier.padding(
                                        start = start,
                                        top = 18.dp,
                                        end = end,
                                        bottom = 18.dp,
                                    ),
                                    fontSize = 13.sp,
                                    color = pageMuted,
                                )
                            }
                        }
                    }
                }
            }
            // Declared after the content layer, so it paints above the scrolling list and below
            // the heading.
            TyTopGlassSurface(topGlass, surfaces)
            // Heading layer, drawn topmost in the stack.
            TyTopGlassForeground {
                // The top padding repeats the safeTop and top-gap terms of the reserve given to
                // `rememberTyTopGlassState`. After layout, the header's window y and height are
                // handed to `reportHeader` on the same state object that supplies `contentTop`.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = (page.safeTop + if (compact) 8 else 36).dp)
                        .onGloballyPositioned { coordinates ->
                            topGlass.reportHeader(
                                coordinates.positionInWindow().y,
                                coordinates.size.height,
                            )
                        },
                ) {
                    // The minimum height matches the heading term in the reserve: 60 dp when
                    // compact, 72 dp otherwise.
                    PageHeading(
                        page = page,
                        modifier = Modifier
                            .padding(start = start, end = end)
                            .heightIn(min = (if (compact) 60 else 72).dp),
                        action = action,
                    )
                    // The 6 dp gap is the final term of the reserved header height.
                    Spacer(Modifier.height(6.dp))
                }
            }
        }
    }
}

/**
 * Horizontal carousel of large hero cards that snaps each card to the start edge. A row of dots
 * below tracks the first visible card and jumps to a card when tapped. Card size comes from
 * `NativePageDesign`, using the viewport width and the wide and short flags. Only the action
 * button on each card calls `action`.
 */
@Composable
private fun NativeHeroRail(
    section: NativePageSection,
    viewport: Dp,
    start: Dp,
    end: Dp,
    wide: Boolean,
    short: Boolean,
    action: (String, String, Double) -> Unit,
) {
    // This state is shared by the carousel and the dot row, which reads `firstVisibleItemIndex`
    // and scrolls it.
    val state = rememberLazyListState()
    // Needed because `animateScrollToItem` is a suspend function and dot taps happen outside
    // composition.
    val scope = rememberCoroutineScope()
    // The width is derived from the viewport and both flags, and the height from that width and
    // the short flag, so every card in the rail has the same size.
    val heroWidth = NativePageDesign
        .heroWidth(viewport.value, wide, short).dp
    val heroHeight = NativePageDesign
        .heroHeight(heroWidth.value, short).dp
    // Worked example: a 400 dp viewport gives 36 sp, a 300 dp viewport gives 27, which is clamped
    // up to 31, and an 852 dp viewport gives 76.68, which is clamped down to 40. Short layouts
    // always use 30 sp.
    val heroTitleSize = (
        if (short) {
            30f
        } else {
            (viewport.value * .09f).coerceIn(31f, 40f)
        }
        ).sp
    // `SnapPosition.Start` makes a fling settle with a card's leading edge at the start of the
    // content padding.
    val snapBehavior = rememberSnapFlingBehavior(state, SnapPosition.Start)
    // The start and end insets are content padding, so the first card aligns with the page inset
    // while later cards can scroll through it.
    LazyRow(
        state = state,
        contentPadding = PaddingValues(
            start = start,
            end = end,
            bottom = 4.dp,
        ),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        flingBehavior = snapBehavior,
    ) {
        // Item ids are keys and must be unique within the section.
        items(
            section.items,
            key = { it.id },
        ) { item ->
            Box(
                Modifier
                    .width(heroWidth)
                    .height(heroHeight)
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        Brush.linearGradient(
                            0f to Color(0xFF6D7470),
                            1f to Color(0xFF53504F),
                        ),
                    ),
            ) {
                // The overlay Box fills the card, so its drawn layers cover the whole gradient
                // background.
                Box(
                    Modifier
                        .fillMaxSize()
                        .drawWithContent {
                            // drawContent runs last, so both overlays are painted over the
                            // background only, beneath the text and button.
                            // A faint white glow centred on the top-right corner, with a radius of
                            // 1.2 × the card width.
                            drawRect(
                                Brush.radialGradient(
                                    listOf(
                                        Color.White.copy(0.08f),
                                        Color.Transparent,
                                    ),
                                    Offset(size.width, 0f),
                                    size.width * 1.2f,
                                ),
                            )
                            // The diagonal darkening runs from 13% to 55% black between the
                            // top-left and bottom-right corners, giving the light text at the
                            // bottom a darker backdrop.
                            drawRect(
                                Brush.linearGradient(
                                    listOf(
                                        Color.Black.copy(0.13f),
                                        Color.Black.copy(0.55f),
                                    ),
                                    Offset.Zero,
                                    Offset(size.width, size.height),
                                ),
                            )
                            drawContent()
                        },
                ) {
                    // The text column is capped at 72% of the card width and pinned to the
                    // bottom-start corner. On a 300 dp card that is 216 dp, including the 12 dp
                    // padding on each side.
                    Column(
                        Modifier
                            .align(Alignment.BottomStart)
                            .width(heroWidth * 0.72f)
                            .padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        // The line height scales with the title size; for example, 36 sp gives
                        // about 41 sp. Short layouts allow one title line, others two.
                        Text(
                            item.title,
                            fontSize = heroTitleSize,
                            lineHeight = heroTitleSize * 1.14f,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Serif,
                            color = Color(0xFFF5FAF0),
                            maxLines = if (short) 1 else 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Short layouts drop the subtitle entirely to save height, as does a blank
                        // subtitle.
                        if (item.subtitle.isNotBlank() && !short) {
                            Text(
                                item.subtitle,
                                fontSize = 13.sp,
                                lineHeight = 18.sp,
                                color = Color(0xFFF3F7EF).copy(0.92f),
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        Spacer(Modifier.height(3.dp))
                        // A fixed 88×24 dp pill. Its clickable is gated only by `disabled`, so it
                        // fires `action` even when `item.action` is blank.
                        Row(
                            Modifier
                                .height(24.dp)
                                .width(88.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .background(Color(0xFF1666E0))
                                .clickable(enabled = !item.disabled) {
                                    action(item.action, "", 0.0)
                                }
                                .padding(vertical = 5.dp),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The icon comes from `item.image` and the label from `item.summary`.
                            // The label is cut to one line so it fits the fixed width.
                            PageIcon(
                                item.image,
                                Color.White.copy(.95f),
                                Modifier.size(12.dp),
                            )
                            Text(
                                item.summary,
                                fontSize = 10.sp,
                                lineHeight = 14.sp,
                                color = Color.White.copy(alpha = 0.96f),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
        }
    }
    // The dots sit in a 15 dp row under the rail, centred horizontally with 7 dp between them.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 4.dp, bottom = 6.dp)
            .height(15.dp),
        horizontalArrangement = Arrangement.spacedBy(
            7.dp,
            Alignment.CenterHorizontally,
        ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One dot per item. A dot is active when its index equals the first visible item, so after
        // a snap the active dot is the card at the start edge. During a drag, it stays on the card
        // still partly visible at the start.
        section.items.forEachIndexed { dotIndex, _ ->
            Box(
                Modifier
                    .size(14.dp, 3.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(
                        if (state.firstVisibleItemIndex ==
                            dotIndex
                        ) {
                            LocalInterfacePalette.current.homeDotActive
                        } else {
                            LocalInterfacePalette.current.homeDotIdle
                        },
                    )
                    .clickable {
                        // Scrolling is launched in the remembered scope, so a second tap starts a
                        // new animation in that same scope.
                        scope.launch {
                            state.animateScrollToItem(dotIndex)
                        }
                    },
            )
        }
    }
}

/**
 * One playlist tile in the two-column grid. The main area selects a cover source and then calls
 * the item's action. An optional trailing menu button sends the item's secondary action instead.
 */
@Composable
private fun NativeHomePlaylist(
    item: NativePageItem,
    modifier: Modifier,
    action: (String, String, Double) -> Unit,
) {
    // The cover source is keyed by the item's action string and a 10 dp corner size. Its key is
    // passed to the artwork below, and its `select()` runs on tap.
    val coverSource = rememberCoverSource(item.action, 10.dp)
    // The outer Row carries the rounded background and border, so the main area and the menu
    // button share one tile outline.
    Row(
        modifier
            .heightIn(min = 58.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(LocalInterfacePalette.current.homeCard)
            .border(
                1.dp,
                LocalInterfacePalette.current.homeBorder,
                RoundedCornerShape(8.dp),
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only this weighted inner Row is the main tap target, so the menu button's area at the
        // end is left out of it.
        Row(
            Modifier
                .weight(1f)
                .chromeClickable(
                    corner = 8.dp,
                ) {
                    // `select()` is called before the action callback, so it has already run when
                    // `action` starts.
                    coverSource.select()
                    action(item.action, "", 0.0)
                },
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The artwork is 56 dp with 10 dp corners, the same corner size given to the cover
            // source, and it receives the cover source's key.
            PageArtwork(
                item.image,
                Modifier.size(56.dp),
                10.dp,
                coverSource.key,
            )
            // The weight lets the text column take the space left beside the artwork, and it
            // ellipsizes instead of pushing the tile wider.
            Column(Modifier.weight(1f)) {
                Text(
                    item.title,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = pageInk,
                )
                Text(
                    item.subtitle,
                    Modifier.padding(top = 3.dp),
                    fontSize = 10.sp,
                    lineHeight = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = pageMuted,
                )
            }
        }
        // The menu button exists only when a secondary action is present, so tiles without one
        // give the full width to the main area.
        if (item.secondary.isNotBlank()) {
            Box(
                Modifier
                    .padding(end = 3.dp)
                    .width(22.dp)
                    .height(36.dp)
                    .chromeClickable(
                        corner = 10.dp,
                    ) { action(item.secondary, "", 0.0) },
                contentAlignment = Alignment.Center,
            ) {
                // The vertical ellipsis icon uses the muted ink and sits centred in a 22×36 dp tap
                // area.
                PageIcon(
                    "ellipsis-vertical",
                    pageMuted,
                    Modifier.size(16.dp),
                )
            }
        }
    }
}
