/*
 * Renders one tappable track row with a thin divider beneath it. Tapping the row and pressing the
 * trailing button both send the item's action string, its title and 0.0 to the caller's action
 * callback. The item's selected flag drives the background, the accent bar, the jade text colour,
 * the bolder title and the playback indicator.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws one track row in the media detail list, with its number, artwork,
// title, subtitle, duration and secondary button.
@Composable
fun MediaDetailTrack(item: NativePageItem, playing: Boolean, numberDigits: Int, action: (String, String, Double) -> Unit) {
    val jade = playlistJade
    // Reading the font scale lets the number column widen with the user's text size.
    val fontScale = LocalDensity.current.fontScale
    // Every row sharing the same numberDigits gets the same width, so the numbers right-align in
    // one column down the list.
    val numberWidth = playlistNumberWidth(numberDigits, fontScale).dp
    Column(
        Modifier
            .fillMaxWidth()
            .liquidDetailContent(0.28f)
            .background(if (item.selected) LocalInterfacePalette.current.mediaSelected else Color.Transparent)
            .drawBehind {
                // Selected rows get an accent bar along the leading edge.
                if (item.selected) drawRect(jade, size = Size(3.dp.toPx(), size.height))
            },
    ) {
        // The row is clickable only when the item is enabled and has a non-blank action, so
        // disabled or action-less rows ignore taps.
        Row(
            Modifier
                .fillMaxWidth()
                .height(51.dp)
                .chromeClickable(!item.disabled && item.action.isNotBlank(), corner = 10.dp) { action(item.action, item.title, 0.0) }
                .padding(start = 18.dp, end = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                item.number,
                Modifier.width(numberWidth),
                color = if (item.selected) playlistJade else pageMuted,
                fontSize = 11.sp,
                textAlign = TextAlign.End,
                softWrap = false,
                maxLines = 1,
            )
            PageArtwork(item.image, Modifier.size(36.dp), 7.dp)
            Column(Modifier.weight(1f)) {
                Text(
                    item.title,
                    color = if (item.selected) playlistJade else pageInk.copy(alpha = if (item.disabled) 0.45f else 1f),
                    fontSize = 14.sp,
                    fontWeight = FontWeight(if (item.selected) 700 else 550),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                NativeSongSubtitle(item, modifier = Modifier.padding(top = 1.dp))
            }
            // The indicator appears only on the selected row; playing tells it whether playback is
            // active.
            if (item.selected) {
                PlaylistPlaybackIndicator(playing)
            }
            // A fixed 34dp width keeps durations aligned across rows regardless of their text
            // length.
            Text(item.duration, Modifier.width(34.dp), color = pageMuted, fontSize = 11.sp, textAlign = TextAlign.End)
            // This button sends the same arguments as the row tap but skips the row's disabled and
            // blank-action check.
            ChromeButton(item.secondaryLabel, onClick = { action(item.action, item.title, 0.0) }, size = 36.dp) {
                Text("⋯")
            }
        }
        // A 1dp divider, inset from the leading edge, separates this row from the next.
        Box(
            Modifier
                .fillMaxWidth()
                .padding(start = 86.dp, end = 18.dp)
                .height(1.dp)
                .background(LocalInterfacePalette.current.mediaDivider),
        )
    }
}
