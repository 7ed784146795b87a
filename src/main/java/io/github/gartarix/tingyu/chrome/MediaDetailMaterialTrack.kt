/*
 * Draws one entry of a media detail track list as a fixed 80dp row whose look depends on the
 * selected flag. The flag tints the background, swaps the track number for a play glyph, and lets
 * the title and caption scroll. The left body and the trailing button each report a different
 * string from the item through the same callback. Both calls pass an empty string and 0.0 as the
 * last two arguments.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// One track row: tapping the body runs the item's action, the trailing button its secondary action.
@Composable
fun MediaDetailMaterialTrack(
    item: NativePageItem,
    selected: Boolean,
    index: Int,
    onAction: (String, String, Double) -> Unit,
) {
    // One flag drives the row's tint at 0.42 alpha, the leading glyph, the text scrolling and the
    // text colours.
    val active = selected
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(80.dp)
            .background(if (active) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.42f) else Color.Transparent)
    ) {
        // Weight 1f gives this column all the width left over after the trailing button. The
        // clickable comes before the padding, so taps on the padded edges also run the action.
        Column(
            Modifier
                .weight(1f)
                .fillMaxSize()
                .clickable { onAction(item.action, "", 0.0) }
                .padding(start = 32.dp, end = 16.dp, top = 10.dp, bottom = 10.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // A fixed 32 by 28 slot holds either the number or the glyph, so the title does not
            // shift when selection changes.
            Box(
                modifier = Modifier
                    .width(32.dp)
                    .height(28.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                if (active) {
                    NativeGlyph("play", 24.dp, color = MaterialTheme.colorScheme.primary)
                } else {
                    // The index is zero-based, so index 0 is shown as "1".
                    Text(
                        text = (index + 1).toString(),
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        color = if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // Scrolling is enabled only on the selected row.
            AutoScrollText(
                item.value,
                enabled = active,
                resetKey = item.action,
                style = MaterialTheme.typography.titleMedium,
                overflow = TextOverflow.Ellipsis,
                color = if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
            )
            // The comparison ignores case, so "audio" or "Audio" also adds the caption line.
            if (item.displayType.equals("AUDIO", true)) {
                AutoScrollText(
                    item.caption,
                    enabled = active,
                    resetKey = "${item.action}|${item.caption}",
                    style = MaterialTheme.typography.bodySmall, overflow = TextOverflow.Ellipsis,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        // The button fills the full 80dp row height and sends the item's secondary string in place
        // of its action.
        NativeActionButton(
            onClick = { onAction(item.secondary, "", 0.0) },
            modifier = Modifier.fillMaxHeight(),
            minWidth = 80.dp,
            horizontalPadding = 20.dp,
            verticalPadding = 22.dp
        ) {
            NativeGlyph("search", 34.dp)
        }
    }
}
