/*
 * Draws two private composables: one row of a media detail song list, and a bottom sheet for
 * choosing a playlist to save a song to. The row reads the shared playback and liked-song state to
 * mark the playing track and liked songs. Tapping the row either sends a notice through action or
 * plays the item. Tapping its heart sets likeTarget. The picker lists only the viewer's own
 * collections and hands the user's choice to state.openCreate or state.confirm.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

// MediaSongRow and LikePlaylistPicker: they belong to another data model
// (playingAudio, likedSongIds, LikeTargetState, ...) that this project does not hold.
@Composable
private fun MediaSongRow(item: NativePageItem, alternate: Boolean, action: (String, String, Double) -> Unit) {
    // Both the context id and the source path must match, so the same path played from another
    // context is not marked active.
    val active = playingAudio?.contextId == item.contextId && playingAudio?.source == item.path
    // Only items of context type "track" can show as liked; the lookup uses item.id.
    val liked = item.contextType == "track" && likedSongIds.contains(item.id)
    // Items whose path contains "activity.html" go to action as a "notice" with 0.0 instead of
    // being played.
    Row(
        Modifier.height(64.dp).padding(horizontal = 18.dp)
            .clickable { if (item.path.contains("activity.html")) action("notice", item.path, 0.0) else playAudio(item) },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The leading column is 48dp wide when liked and 50dp otherwise; the inner text stays at
        // 41dp either way.
        Column(Modifier.height(64.dp).width(if (liked) 48.dp else 50.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            // A blank branch falls back to one of two fixed labels, chosen by alternate.
            Text(item.branch.ifBlank { (if (alternate) "偶数" else "奇数") }, modifier = Modifier.width(41.dp), color = pageMuted, fontSize = 12.sp, maxLines = 1, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis)
            // The heart builds a fresh item: contextId takes the song's id, not item.contextId,
            // and contentUrl takes item.source.
            if (liked) Box(Modifier.padding(start = 7.dp, top = 2.dp).size(14.dp).clickable { likeTarget = NativePageItem(contentUrl = item.source, contextId = item.id, contextType = "track") }, contentAlignment = Alignment.Center) { PageBrandIcon(liked = true, modifier = Modifier.size(14.dp)) }
        }
        // The weight gives the title area all the width left between the fixed-width leading
        // column and the 64dp meta column.
        Box(Modifier.weight(1f).height(56.dp), contentAlignment = Alignment.CenterStart) {
            Row(Modifier.fillMaxWidth().fillMaxHeight(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // With weight 1 the title shrinks and ellipsizes, so the visualizer after it keeps
                // its own width.
                Text(item.title, color = pageInk, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                if (active) TrackVisualizer(Modifier)
            }
        }
        Text(item.meta, modifier = Modifier.width(64.dp), color = pageMuted, fontSize = 12.sp, maxLines = 1, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LikePlaylistPicker(state: LikeTargetState, onDismiss: () -> Unit) {
    // Only collections whose userId equals viewerId are listed; if all belong to others, the empty
    // notice shows.
    val playlists = state.collections.filter { it.userId == state.viewerId }
    // The sheet's own drag handle and insets are turned off; the column below adds the handle and
    // the navigation bar padding itself.
    ModalBottomSheet(onDismissRequest = onDismiss, dragHandle = null, scrimColor = Color.Transparent, shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp), containerColor = Color.White.copy(.76f), tonalElevation = 0.dp, windowInsets = WindowInsets(0)) {
        val sheetMetrics = LocalTingyuCinema.current
        // The panel effect comes before the padding so it covers the full width;
        // navigationBarsPadding adds the bar inset below the 30dp bottom padding.
        Column(
            Modifier.colorPageTheme()
                .fillMaxWidth()
                .then(liquidDetailPanel(bottomSheetLiquidEffects(state, sheetMetrics.surfaceCurvature, sheetMetrics.surfaceThickness), cornerRadius = 38.dp))
                .heightIn(min = 300.dp)
                .padding(horizontal = 24.dp)
                .padding(bottom = 30.dp)
                .navigationBarsPadding(),
        ) {
            TingyuDragHandle(onDismiss)
            Row {
                Text("收藏", color = pageInk, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                Text("新建歌单", color = LoginAccent, fontSize = 14.sp, modifier = Modifier.clickable { state.openCreate() })
            }
            Text("选择歌单以收藏", color = pageInk, fontSize = 16.sp, modifier = Modifier.padding(top = 23.dp, bottom = 16.dp))
            // Loading is checked first, so an empty list still shows the loading notice while
            // loading; each branch takes weight 1 to fill the 300dp minimum.
            if (state.loading) LoadingNotice(Modifier.weight(1f))
            else if (playlists.isEmpty()) EmptyStateNotice("点击“新建歌单”以创建", modifier = Modifier.weight(1f))
            else Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                playlists.forEachIndexed { index, playlist ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // index + 1 numbers the playlists from 1.
                        Text((index + 1).toString(), color = pageInk, fontSize = 16.sp, modifier = Modifier.width(46.dp), textAlign = TextAlign.Center)
                        PageArtwork(playlist.image, Modifier.size(52.dp), 12.dp, null)
                        Text(playlist.title, color = pageInk, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f).padding(start = 14.dp))
                        // The clip and the click use the same 4dp corner radius.
                        Box(Modifier.height(42.dp).clip(RoundedCornerShape(4.dp)).chromeClickable(corner = 4.dp) { state.confirm(playlist) }, contentAlignment = Alignment.Center) { Text("收藏", color = LoginAccent, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 14.dp)) }
                    }
                }
            }
        }
    }
}
