/*
 * Draws home screen entries: a bordered card with artwork, title and optional subtitle, and a list
 * row that wraps NativePageRow. Both report taps through the shared action callback as (id, "",
 * 0.0). The card accepts taps only when its item is enabled and has a non-blank action.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Home shelf card (recent, local albums): artwork, title and subtitle; a tap sends item.action. */
@Composable
fun NativePageCard(item: NativePageItem, modifier: Modifier, compact: Boolean, action: (String, String, Double) -> Unit) {
    // The cover source is tied to item.action, the same string the tap sends, and its key is
    // passed to the artwork below.
    val cover = rememberCoverSource(item.action, 10.dp)
    val shape = RoundedCornerShape(12.dp)
    Row(
        modifier
            .clip(shape)
            .background(LocalInterfacePalette.current.homeCard)
            .border(1.dp, LocalInterfacePalette.current.homeBorder, shape)
            .chromeClickable(enabled = !item.disabled && item.action.isNotBlank(), corner = 12.dp) {
                // The cover is selected before the action is sent, and only on taps that pass the
                // enabled and non-blank check.
                cover.select()
                action(item.action, "", 0.0)
            }
            .padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Compact cards shrink the artwork from 80 to 64 dp and the title from 16 to 14 sp.
        PageArtwork(item.image, Modifier.size(if (compact) 64.dp else 80.dp), 10.dp, cover.key)
        Column(Modifier.weight(1f)) {
            Text(item.title, color = pageInk, fontSize = if (compact) 14.sp else 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A blank subtitle drops the line entirely, so no space or 4 dp top padding is kept
            // for it.
            if (item.subtitle.isNotBlank()) {
                Text(item.subtitle, Modifier.padding(top = 4.dp), color = pageMuted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** Home list row: a [NativePageRow] whose taps (row and ⋮) leave through [action]. */
@Composable
fun PageRow(item: NativePageItem, modifier: Modifier, action: (String, String, Double) -> Unit) {
    // Whatever string NativePageRow reports becomes the action id, with "" and 0.0 filling the
    // other arguments.
    Column(modifier) { NativePageRow(item) { action(it, "", 0.0) } }
}
