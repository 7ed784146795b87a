/*
 * Renders a tree of SettingsLayoutNode values as Compose UI. SettingsLayoutView reads each node's
 * style into a modifier chain and a merged text style, then either draws a leaf (vector art, icon,
 * text, spacer or progress bar, break, referenced control) or lays out its children as a grid,
 * wrap, row/segment or column, calling itself for each child. Controls are looked up by node.ref
 * in the shared controls map, and the same controls, theme and action are handed down to every
 * level. layoutEdges turns a four-value list into padding and serves for both margin and padding.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SettingsLayoutView(
    node: SettingsLayoutNode,
    controls: Map<String, TySettingNode>,
    theme: TyPanelTheme,
    action: (String, String, Double) -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    val layoutStyle = node.style
    val viewport = LocalSettingsPreviewViewport.current
    // The preview viewport is given in pixels, so its width is converted to dp before it is
    // compared with stackBelow.
    val viewportWidth = with(LocalDensity.current) { (viewport.right - viewport.left).toDp() }
    // Viewports narrower than stackBelow lay the node out as a column.
    val kind =
        if (
            layoutStyle.stackBelow > 0 &&
                viewportWidth < layoutStyle.stackBelow.dp
        ) {
            "column"
        } else {
            // The override only changes the container layout chosen further down; leaf dispatch
            // and card or segment styling still read node.kind. For example, with stackBelow 600
            // and a 400dp viewport, a "grid" or "row" node lays out as a column, and a "segment"
            // keeps its segment background.
            node.kind
        }
    // Margin is applied before the size modifiers, so it sits outside the sized area and adds to
    // the given width and height.
    var itemModifier =
        modifier
            .testTag("settings-layout:${node.id}")
            .layoutEdges(layoutStyle.margin)
    // Zero or negative style values mean unset here and in the following checks.
    if (layoutStyle.width > 0) itemModifier = itemModifier.width(layoutStyle.width.dp)
    if (layoutStyle.height > 0) itemModifier = itemModifier.height(layoutStyle.height.dp)
    if (layoutStyle.minHeight > 0) itemModifier = itemModifier.heightIn(min = layoutStyle.minHeight.dp)
    if (layoutStyle.maxHeight > 0) itemModifier = itemModifier.heightIn(max = layoutStyle.maxHeight.dp)
    if (layoutStyle.aspect > 0) itemModifier = itemModifier.aspectRatio(layoutStyle.aspect)
    // Unknown tones give Color.Unspecified, so the merge keeps the inherited text color.
    val toneColor =
        when (layoutStyle.tone) {
            "accent" -> theme.accent
            "danger" -> theme.danger
            "muted" -> theme.muted
            else -> Color.Unspecified
        }
    // merge keeps inherited values wherever a field is unspecified or null. Line height follows
    // the font size: font 14 gives 14 × 1.45 = 20.3sp.
    val textStyle =
        LocalTextStyle.current.merge(
            TextStyle(
                color = toneColor,
                fontSize = if (layoutStyle.font > 0) layoutStyle.font.sp else TextUnit.Unspecified,
                fontWeight = if (layoutStyle.weight > 0) FontWeight(layoutStyle.weight) else null,
                textAlign = if (layoutStyle.center) TextAlign.Center else TextAlign.Unspecified,
                lineHeight =
                    if (layoutStyle.font > 0) {
                        (layoutStyle.font * 1.45f).sp
                    } else {
                        TextUnit.Unspecified
                    },
            ),
        )
    // Each nested call merges onto this provided style, so tone, size and weight pass down the
    // tree until a child sets its own.
    CompositionLocalProvider(LocalTextStyle provides textStyle) {
        // Leaf kinds return early; any other kind falls through to the container path below.
        when (node.kind) {
            "vector" -> {
                SettingsLayoutArt(node, theme, itemModifier.fillMaxWidth())
                return@CompositionLocalProvider
            }
            "icon" -> {
                // Icons have no danger tone and fall back to theme.text; without an explicit width
                // or height each side defaults to 16dp.
                PageIcon(
                    name = node.icon,
                    color = when {
                        layoutStyle.tone == "accent" -> theme.accent
                        layoutStyle.tone == "muted" -> theme.muted
                        else -> theme.text
                    },
                    modifier = itemModifier.size(
                        width = if (layoutStyle.width > 0) layoutStyle.width.dp else 16.dp,
                        height = if (layoutStyle.height > 0) layoutStyle.height.dp else 16.dp,
                    ),
                )
                return@CompositionLocalProvider
            }
            "text" -> {
                // Padding goes inside the margin already on itemModifier.
                Text(
                    node.text,
                    modifier = itemModifier.layoutEdges(layoutStyle.padding),
                )
                return@CompositionLocalProvider
            }
            "spacer" -> {
                // A progress of zero or more draws a bar: the full track in theme.line, then the
                // accent fill scaled by progress, so 0.25 on a 200px bar fills 50px. A negative
                // progress draws a plain swatch instead.
                if (layoutStyle.progress >= 0) {
                    Canvas(itemModifier.fillMaxWidth().clip(RoundedCornerShape(layoutStyle.radius.dp))) {
                        drawRect(theme.line)
                        drawRect(theme.accent, size = Size(size.width * layoutStyle.progress, size.height))
                    }
                } else {
                    Spacer(itemModifier.settingsSwatch(node.text, layoutStyle.radius))
                }
                return@CompositionLocalProvider
            }
            "break" -> {
                // A full-width, zero-height item takes a whole line, which ends the current line
                // inside a FlowRow.
                Spacer(itemModifier.fillMaxWidth().height(0.dp))
                return@CompositionLocalProvider
            }
            "control" -> {
                // A ref with no entry in controls renders nothing.
                controls[node.ref]?.let { child ->
                    SettingsLayoutControl(
                        node = child,
                        layout = node,
                        controls = controls,
                        theme = theme,
                        action = action,
                        modifier = itemModifier,
                        compact = compact,
                    )
                }
                return@CompositionLocalProvider
            }
        }

        // Children of wrap and row containers are called with compact = true, so they size to
        // their content; an explicit width also stops the fill.
        val shouldFillContainer =
            !compact && layoutStyle.width <= 0
        if (shouldFillContainer) itemModifier = itemModifier.fillMaxWidth()
        // An explicit radius wins; cards and segments otherwise get 14dp, and everything else is
        // square.
        val cardRadius =
            when {
                layoutStyle.radius > 0 -> layoutStyle.radius.dp
                node.kind in setOf("card", "segment") -> 14.dp
                else -> 0.dp
            }
        // Background is clipped to the same radius; segments use a 40% alpha line color, while
        // cards and filled nodes use theme.card.
        if (
            layoutStyle.fill ||
                node.kind == "card" ||
                (node.kind == "segment")
        ) {
            itemModifier =
                itemModifier
                    .clip(RoundedCornerShape(cardRadius))
                    .background(
                        if (node.kind == "segment") theme.line.copy(alpha = .4f) else theme.card,
                    )
        }
        // The border reuses cardRadius so it follows the clipped background.
        if (layoutStyle.border) {
            itemModifier = itemModifier.border(1.dp, theme.line, RoundedCornerShape(cardRadius))
        }
        // The divider is a 1dp line along the bottom edge, drawn behind the content.
        if (layoutStyle.divider) {
            itemModifier =
                itemModifier.drawBehind {
                    drawLine(
                        color = theme.line,
                        start = Offset(0f, size.height),
                        end = Offset(size.width, size.height),
                        strokeWidth = 1.dp.toPx(),
                    )
                }
        }
        // Swatch and padding come after clip, background, border and divider, so the padding lies
        // inside those decorations.
        itemModifier = itemModifier.settingsSwatch(node.text, layoutStyle.radius)
        itemModifier = itemModifier.layoutEdges(layoutStyle.padding)
        when (kind) {
            "grid" -> {
                BoxWithConstraints(itemModifier) {
                    // With wideColumns 3, breakpoint 600 and columns 2, a 700dp container gives 3
                    // columns and a 500dp one gives 2.
                    val wide = layoutStyle.wideColumns > 0 && maxWidth >= layoutStyle.breakpoint.dp
                    val columns = if (wide) layoutStyle.wideColumns else layoutStyle.columns
                    Column(verticalArrangement = Arrangement.spacedBy(layoutStyle.gap.dp)) {
                        // chunked needs a positive column count and throws otherwise.
                        node.children.chunked(columns).forEach { row ->
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(layoutStyle.gap.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                row.forEach { child ->
                                    SettingsLayoutView(child, controls, theme, action, Modifier.weight(1f))
                                }
                                // The last row is padded with empty weighted cells so its items
                                // keep the same width as full rows: five children in three columns
                                // leave one spacer in the second row.
                                repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                            }
                        }
                    }
                }
            }
            "wrap" -> {
                FlowRow(
                    itemModifier,
                    horizontalArrangement = Arrangement.spacedBy(layoutStyle.gap.dp, if (layoutStyle.center) Alignment.CenterHorizontally else Alignment.Start),
                    verticalArrangement = Arrangement.spacedBy(layoutStyle.gap.dp),
                ) {
                    // Children are compact so each one wraps to its content instead of claiming
                    // the full row.
                    node.children.forEach { child ->
                        SettingsLayoutView(child, controls, theme, action, compact = true)
                    }
                }
            }
            "row", "segment" -> {
                // SpaceBetween is used only when no child grows, since a weighted child would take
                // all the free space anyway.
                val useBetween =
                    layoutStyle.align == "between" && node.children.none { it.style.grow }
                Row(
                    itemModifier,
                    horizontalArrangement =
                        if (useBetween) Arrangement.SpaceBetween else
                            Arrangement.spacedBy(
                                layoutStyle.gap.dp,
                                when {
                                    layoutStyle.center -> Alignment.CenterHorizontally
                                    layoutStyle.align == "end" -> Alignment.End
                                    else -> Alignment.Start
                                },
                            ),
                    verticalAlignment =
                        if (layoutStyle.align == "start") Alignment.Top else Alignment.CenterVertically,
                ) {
                    node.children.forEach { child ->
                        val weight =
                            if (child.style.grow || node.kind == "segment") Modifier.weight(1f) else Modifier
                        SettingsLayoutView(child, controls, theme, action, weight, compact = true)
                    }
                }
            }
            else -> {
                // Kind "column" and any unrecognised kind both end up here.
                Column(
                    itemModifier
                        .then(
                            if (layoutStyle.scroll) {
                                // With reverse set, scrolling starts from the bottom end.
                                Modifier.verticalScroll(
                                    rememberScrollState(),
                                    reverseScrolling = layoutStyle.reverse,
                                )
                            } else {
                                Modifier
                            },
                        ),
                    verticalArrangement = Arrangement.spacedBy(layoutStyle.gap.dp),
                    horizontalAlignment = if (layoutStyle.center) Alignment.CenterHorizontally else Alignment.Start,
                ) {
                    // reverse also flips the child order, so in a scrolling column the last child
                    // is shown at the start position.
                    val orderedChildren = if (layoutStyle.reverse) node.children.reversed() else node.children
                    // These children are not compact, so each fills the column width unless it
                    // sets a width.
                    orderedChildren.forEach { child ->
                        SettingsLayoutView(child, controls, theme, action)
                    }
                }
            }
        }
    }
}

/**
 * Values are taken in the order start, top, end, bottom.
 */
fun Modifier.layoutEdges(edges: List<Float>): Modifier {
    // Lists of any other length, including empty ones, leave the modifier unchanged.
    if (edges.size != 4) return this
    return padding(edges[0].dp, edges[1].dp, edges[2].dp, edges[3].dp)
}
