/*
 * Draws one hero rail card in a lazy list, layered as cropped cover image, an optional bottom
 * gradient, an optional eyebrow label and accent bar, the title, the subtitle and a play pill.
 * NativeHeroRailItem holds the whole item list and the layout sizes, and the list calls invoke
 * with an index to pick which item to draw. Tapping the pill forwards item.action, an empty string
 * and 0.0 to the shared action callback unless the item is disabled.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/** A lazy list item body by index (the hero rail card). */
internal interface LazyItemContent<T> {
    /**
     * Implementers draw the entry at index inside the given scope; NativeHeroRailItem ignores the
     * scope.
     */
    @Composable
    fun invoke(scope: LazyItemScope, index: Int)
}

/**
 * 首页 Hero 轨道中的单项卡片: 封面、标题、副标题与播放按钮.
 */
internal class NativeHeroRailItem(
    private val items: List<NativePageItem>,
    private val width: Dp,
    private val height: Dp,
    private val title: TextUnit,
    private val short: Boolean,
    private val action: (String, String, Double) -> Unit,
) : LazyItemContent<NativePageItem> {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be below items.size, or the list lookup throws.
        val item = items[index]
        // Only these two ids get an eyebrow. Every other id yields a blank string, which skips
        // both the eyebrow text and the accent bar below.
        val eyebrow = when (item.id) {
            "guess-you-like" -> "TINGYU"
            "local-most-played" -> "TINGYU · LOCAL"
            else -> ""
        }
        // The id prefix is checked on its own: "local-most-played" gets the eyebrow and the
        // gradient, while any other "local-" id gets only the gradient.
        val localFeature = item.id.startsWith("local-")

        // Box children draw in order, so each later layer paints over the cover image.
        Box(
            modifier = Modifier
                .width(width)
                .height(height)
                .clip(RoundedCornerShape(15.dp))
                .background(Color(0xFF172320)),
        ) {
            AsyncImage(
                model = pageImage(item.image),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )

            if (localFeature) {
                // Clear down to 55% of the height, then shading to low-alpha black at the bottom
                // edge, behind the subtitle and pill.
                Box(
                    Modifier.fillMaxSize().background(
                        Brush.verticalGradient(
                            0f to Color.Transparent,
                            0.55f to Color.Transparent,
                            1f to Color(0x29000000),
                        ),
                    ),
                )
            }

            if (eyebrow.isNotBlank()) {
                Text(
                    text = eyebrow,
                    color = Color.White.copy(alpha = 0.92f),
                    fontSize = 10.sp,
                    letterSpacing = 3.sp,
                    modifier = Modifier.offset(18.dp, 18.dp),
                )
            }

            // Top padding is 40dp when short and 50dp otherwise. The text is 80% of the card
            // width, and line height is 1.14 times the font size.
            Text(
                text = item.title,
                color = Color.White,
                fontSize = title,
                fontWeight = FontWeight(780),
                letterSpacing = (-1.1f).sp,
                lineHeight = title * 1.14f,
                modifier = Modifier.padding(start = 18.dp, top = if (short) 40.dp else 50.dp).width(width * 0.8f),
            )

            if (eyebrow.isNotBlank()) {
                // 2.28 is two lines at the 1.14 line height. With title 28sp the bar sits at 50 +
                // 63.84 + 10 = 123.84dp, 10dp below where two title lines end.
                Box(
                    Modifier
                        .offset(18.dp, (50f + title.value * 2.28f + 10f).dp)
                        .size(16.dp, 2.dp)
                        .background(Color(0x99FFFFFF), RoundedCornerShape(2.dp)),
                )
            }

            // Bottom padding 52dp equals the pill's 14dp inset plus its 38dp height, so the
            // two-line subtitle sits directly above the pill.
            Text(
                text = item.subtitle,
                color = Color(0xD9FFFDF2),
                fontSize = 12.sp,
                lineHeight = 18.sp,
                maxLines = 2,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 18.dp, bottom = 52.dp),
            )

            // 播放 pill
            Row(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 18.dp, bottom = 14.dp)
                    .height(38.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(Color(0x30FFFFFF))
                    .border(1.dp, Color(0x45FFFFFF), RoundedCornerShape(24.dp))
                    .clickable(enabled = !item.disabled) { action(item.action, "", 0.0) }
                    .padding(horizontal = 15.dp),
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A disabled item shows only the label, and the clickable modifier above is
                // switched off.
                if (!item.disabled) {
                    ChromeGlyph("play", Color.White, Modifier.size(16.dp))
                }
                // A non-blank secondaryLabel wins. Otherwise the disabled text or the play text is
                // chosen from item.disabled.
                val pillLabel = item.secondaryLabel.ifBlank { if (item.disabled) "暂不可用" else "立即播放" }
                Text(
                    text = pillLabel,
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}
