/*
 * Builds a media detail screen's action row from a NativePageSection's items, with colours taken
 * from LocalInterfacePalette. A tap calls the caller's action callback with the item's action
 * string, an empty string and 0.0.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The first control is drawn as a wide play button; every further control is a round icon button.
@Composable
fun MediaDetailActionsRow(controls: NativePageSection, action: (String, String, Double) -> Unit) {
    // Buttons sit 12dp apart, with 14dp padding above and 16dp below.
    Row(Modifier.fillMaxWidth().liquidDetailContent(0.24f).padding(start = 0.dp, top = 14.dp, end = 0.dp, bottom = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // An empty item list draws nothing. Weight 1f lets the play button take the width the
        // fixed 44dp buttons leave: with two more items it gets rowWidth − 2×44 − 2×12.
        controls.items.firstOrNull()?.let { play ->
            Row(Modifier.weight(1f).height(42.dp).clip(RoundedCornerShape(24.dp)).background(LocalInterfacePalette.current.button).graphicsLayer { alpha = if (play.disabled) 0.45f else 1f }.clickable(enabled = !play.disabled) { action(play.action, "", 0.0) }, horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.CenterVertically) {
                // The glyph is always "play", whatever the first item's id is.
                ChromeGlyph("play", LocalInterfacePalette.current.onAccent, Modifier.size(20.dp))
                Text(play.title, color = LocalInterfacePalette.current.onAccent, fontSize = 15.sp, fontWeight = FontWeight(650))
            }
        }
        // Further items are not dimmed when disabled; they only stop taking taps.
        controls.items.drop(1).forEach { item ->
            Box(Modifier.size(44.dp, 42.dp).clip(RoundedCornerShape(99.dp)).background(LocalInterfacePalette.current.mediaSubtle).clickable(enabled = !item.disabled) { action(item.action, "", 0.0) }, contentAlignment = Alignment.Center) {
                // The "subscribe" id shows a heart and any other id shows a plus. Selection
                // switches the tint to playlistJade. The last argument is true only for a selected
                // subscribe item.
                PageIcon(if (item.id == "subscribe") "heart" else "plus", if (item.selected) playlistJade else pageInk, Modifier.size(24.dp), item.id == "subscribe" && item.selected)
            }
        }
    }
}
