/*
 * Renders the top of a media detail page: a cover image beside the title, subtitle, creator and an
 * optionally expandable description, then the actions row and an optional song-list heading. The
 * cover size, title size and spacing scale with the passed width, and fixed smaller values are
 * used when short is set. The action callback is only forwarded, together with controls, to
 * MediaDetailActionsRow. The description's expanded state is held locally and resets whenever the
 * description text changes.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

@Composable
fun MediaDetailHeader(
    cover: NativePageItem, title: String, intro: NativePageSection,
    controls: NativePageSection, songHeading: NativePageSection?,
    short: Boolean, width: Float, action: (String, String, Double) -> Unit,
) {
    Column(Modifier.padding(horizontal = 18.dp)) {
        // Widths of 370 or less get a 12dp gap between cover and text, and wider ones get 16dp.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(if (width <= 370f) 12.dp else 16.dp), verticalAlignment = Alignment.CenterVertically) {
            // The cover is 31% of the width clamped to 108..140. For example, width 400 gives
            // 124dp, while width 300 gives 93, which is raised to 108. Short mode fixes it at
            // 80dp.
            val coverSize = if (short) 80.dp else (width * .31f).coerceIn(108f, 140f).dp
            Box(Modifier.size(coverSize).liquidCover("", 12.dp, true).shadow(8.dp, RoundedCornerShape(12.dp)).background(LocalInterfacePalette.current.surface), contentAlignment = Alignment.TopStart) {
                // ContentScale.Fit keeps the whole image visible, so any leftover area shows the
                // palette surface background set on the Box.
                AsyncImage(pageImage(cover.image), null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
            // weight(1f) gives the text column whatever row width the cover and gap leave.
            Column(Modifier.weight(1f).liquidDetailContent(.12f)) {
                // The title is 4.8% of the width clamped to 18..22. For example, width 400 gives
                // 19.2sp and width 500 gives 24, capped to 22. Line height is always 1.4 times the
                // size.
                val titleSize = if (short) 18f else (width * .048f).coerceIn(18f, 22f)
                Text(title, color = pageInk, fontSize = titleSize.sp, lineHeight = (titleSize * 1.4f).sp, fontWeight = FontWeight.Bold, maxLines = if (short) 2 else 3, overflow = TextOverflow.Ellipsis)
                Text(cover.subtitle, color = pageMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 9.dp, bottom = 8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The creator avatar is drawn only for a non-blank image, but the creator name
                    // is shown either way.
                    if (intro.creatorImage.isNotBlank()) PageArtwork(intro.creatorImage, Modifier.size(23.dp), 99.dp)
                    Text(intro.creator, color = pageInk, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                if (intro.description.isNotBlank()) {
                    // Keyed on the description so expansion resets when the text changes.
                    var expanded by remember(intro.description) { mutableStateOf(false) }
                    // Only long or multi-line descriptions can expand.
                    val canExpand = intro.description.length > 80 || intro.description.contains('\n')
                    // canExpand is passed to chromeClickable together with the toggle lambda,
                    // which flips expanded.
                    Row(
                        Modifier.fillMaxWidth().liquidDetailContent(.18f).padding(top = 11.dp).chromeClickable(canExpand, corner = 10.dp) { expanded = !expanded },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Text is clipped to two lines only while collapsed and expandable. A
                        // short single-line description (80 characters or fewer, no newline)
                        // always shows in full.
                        Text(intro.description, color = pageMuted, fontSize = 12.sp, lineHeight = 19.8.sp, maxLines = if (!expanded && canExpand) 2 else Int.MAX_VALUE, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                        // The chevron appears only for expandable descriptions and is the same
                        // icon whether expanded or not.
                        if (canExpand) PageIcon("chevron-down", pageMuted, Modifier.padding(start = 8.dp).size(16.dp))
                    }
                }
            }
        }
        // The actions row always follows the header and receives the action callback unchanged.
        MediaDetailActionsRow(controls, action)
        // With a null songHeading, nothing is drawn below the actions row.
        songHeading?.let {
            Row(Modifier.padding(start = 4.dp, top = 4.dp, end = 0.dp, bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column {
                    Text(it.title, color = pageInk, fontSize = 18.sp, fontWeight = FontWeight(650))
                    // A 36 by 2dp bar in playlistJade underlines the heading title.
                    Box(Modifier.padding(top = 5.dp).width(36.dp).height(2.dp).background(playlistJade))
                }
                Text(it.text, color = pageMuted, fontSize = 12.sp)
            }
        }
    }
}
