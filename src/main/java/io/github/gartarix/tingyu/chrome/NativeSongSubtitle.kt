/*
 * Shows an item's subtitle on one muted, ellipsized line, followed by catalog quality badges when
 * the item has audio specs. Without specs it is a single Text. With specs, a Row gives screen
 * readers one combined description, lets the subtitle shrink to make room, and limits the badge
 * count by screen width and font scale through catalogBadgeLimit.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.gartarix.tingyu.minimal.ui.MinimalQualityBadgeText
import io.github.gartarix.tingyu.minimal.ui.QualityLevel

@Composable
fun NativeSongSubtitle(
    item: NativePageItem,
    size: Int = 11,
    lineHeight: TextUnit = TextUnit.Unspecified,
    modifier: Modifier = Modifier,
) {
    // Returning early keeps items without specs on the plain Text path, with no row, badges or
    // replaced semantics.
    if (item.audioSpecs.isEmpty()) {
        Text(
            item.subtitle,
            modifier = modifier,
            color = pageMuted,
            fontSize = size.sp,
            lineHeight = lineHeight,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        return
    }
    Row(
        modifier = modifier.fillMaxWidth().clearAndSetSemantics {
            // This replaces the children's semantics, so badges are not announced one by one.
            // Blank parts are dropped, so an empty subtitle with a label "X" reads as "X" with no
            // leading comma.
            contentDescription = listOf(item.subtitle, item.audioSpecsLabel)
                .filter(String::isNotBlank)
                .joinToString(", ")
        },
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            item.subtitle,
            modifier = Modifier.weight(1f, fill = false),
            color = pageMuted,
            fontSize = size.sp,
            lineHeight = lineHeight,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Row(
            modifier = Modifier.widthIn(max = 100.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val configuration = LocalConfiguration.current
            val density = LocalDensity.current
            // For example, 411 dp at font scale 1.0 gives 2 badges, while 320 dp, or a font scale
            // of 1.5, gives 1.
            val maxBadges = catalogBadgeLimit(configuration.screenWidthDp, density.fontScale)
            item.audioSpecs.take(maxBadges).forEach { spec ->
                val level = QualityLevel.fromCatalogSpec(spec) ?: return@forEach
                MinimalQualityBadgeText(level)
            }
        }
    }
}

// Narrow screens or large font scales only have room for a single badge.
fun catalogBadgeLimit(widthDp: Int, fontScale: Float): Int =
    if (widthDp < 360 || fontScale > 1.3f) 1 else 2
