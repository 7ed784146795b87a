package io.github.gartarix.tingyu.chrome

import android.net.Uri
import android.util.Base64
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import io.github.gartarix.tingyu.playback.SharedArtworkAccess

val pageInk: Color
    @Composable get() = topGlassForegroundColor(
        LocalInterfacePalette.current.ink,
        LocalInterfacePalette.current.topInk
    )

val pageMuted: Color
    @Composable get() = topGlassForegroundColor(
        LocalInterfacePalette.current.muted,
        LocalInterfacePalette.current.topMuted
    )

val pageAccent: Color
    @Composable get() = topGlassForegroundColor(
        LocalInterfacePalette.current.accent,
        LocalInterfacePalette.current.topAccent
    )

val playlistJade: Color @Composable get() = LocalInterfacePalette.current.mediaAccent

// Turns a page image URL into a Coil model: inline data URIs, bundled assets,
// proxied URLs and shared artwork each get their own request.
@Composable
fun pageImage(url: String): Any? {
    val context = LocalContext.current
    // The request is rebuilt only when the URL or context changes.
    return remember(url, context) {
        var model: Any? = url
        if (url.startsWith("data:image") && url.contains(',')) {
            // Decodes everything after the first comma as Base64. If decoding throws, the model
            // becomes null and nothing loads. The whole data URI is the memory cache key, so
            // identical inline images share one entry.
            model = runCatching {
                ImageRequest.Builder(context)
                    .data(Base64.decode(url.substringAfter(','), Base64.DEFAULT))
                    .memoryCacheKey(url).crossfade(false).build()
            }.getOrNull()
        } else {
            val uri = runCatching { Uri.parse(url) }.getOrNull()
            if (uri?.host in setOf("localhost", "rear.folia.local") && uri != null && uri.path.orEmpty().startsWith("/assets/")) {
                model = "file:///android_asset/public${uri.path}"
            } else if (uri?.host in setOf("localhost", "rear.folia.local") && uri?.path == "/api/lyric-proxy") {
                // Unwraps the proxied target from the url query parameter. If it is missing, the
                // model stays the original proxy URL string.
                model = uri?.getQueryParameter("url") ?: model
                // Only a target that SharedArtworkAccess.imageRequestUrl accepts is loaded through
                // its content URI, with the disk cache turned off. Anything else falls through as
                // a plain string.
                if (SharedArtworkAccess.imageRequestUrl(model as? String ?: "")) {
                    model = ImageRequest.Builder(context)
                        .data(SharedArtworkAccess.contentUri(context, model as String))
                        .diskCachePolicy(CachePolicy.DISABLED).crossfade(false).build()
                }
            } else if (SharedArtworkAccess.imageRequestUrl(url)) {
                model = ImageRequest.Builder(context)
                    .data(SharedArtworkAccess.contentUri(context, url))
                    .diskCachePolicy(CachePolicy.DISABLED).crossfade(false).build()
            }
        }
        // Any model still a String gets a request keyed by itself for memory, disk and
        // placeholder. A cached copy of the same URL therefore shows while it reloads.
        if (model is String) ImageRequest.Builder(context)
            .data(model).memoryCacheKey(model).diskCacheKey(model)
            .placeholderMemoryCacheKey(model).crossfade(false).build() else model
    }
}

@Composable
fun PageArtwork(
    url: String,
    modifier: Modifier,
    radius: Dp = 9.dp,
    sharedAction: String = ""
) {
    // Keeps the last non-blank URL on screen while the current one is blank.
    val stable = remember { mutableStateOf("") }
    val showing = if (url.isBlank()) stable.value else url
    // The state is written after composition, but the current frame already reads url directly, so
    // the new image never lags a frame. Blank URLs never overwrite the last good one.
    SideEffect { if (url.isNotBlank() && url != stable.value) stable.value = url }
    Box(
        modifier.liquidCover(sharedAction, radius).background(LocalInterfacePalette.current.surface),
        contentAlignment = Alignment.Center
    ) {
        // The placeholder icon appears only when no non-blank URL has been seen since this call
        // was first remembered.
        if (showing.isBlank()) PageIcon("music2", pageMuted, Modifier.size(21.dp))
        else AsyncImage(
            model = pageImage(showing),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
    }
}

@Composable
fun PagePill(
    text: String,
    onClick: () -> Unit,
    selected: Boolean = false,
    enabled: Boolean = true,
    height: Dp = 30.dp,
    font: Int = 11,
    trailing: String = "",
    border: Boolean = true,
    leading: String = ""
) {
    // A 999dp radius keeps both ends fully round at any pill height.
    val shape = RoundedCornerShape(999.dp)
    Row(
        Modifier.heightIn(min = height).clip(shape)
            .background(if (selected) LocalInterfacePalette.current.selected else LocalInterfacePalette.current.subtle)
            .then(if (border) Modifier.border(1.dp, if (selected) LocalInterfacePalette.current.selectedBorder else LocalInterfacePalette.current.chipBorder, shape) else Modifier)
            .clickable(enabled = enabled, onClick = onClick).padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        if (!leading.isNullOrBlank()) PageIcon(leading, pageInk.copy(alpha = .9f), Modifier.size(15.dp))
        // Selected text uses the accent. Enabled text uses full alpha on a light top-glass
        // foreground, otherwise .85. Disabled text uses .45.
        Text(
            text,
            color = if (selected) pageAccent else pageInk.copy(if (enabled) if (LocalTopGlassForeground.current && LocalInterfacePalette.current.light) 1f else .85f else .45f),
            fontSize = font.sp,
            maxLines = 1
        )
        if (trailing.isNotBlank()) PageIcon(trailing, pageMuted, Modifier.size(15.dp))
    }
}

@Composable
fun PageHeading(
    page: NativePage,
    modifier: Modifier = Modifier,
    large: Boolean = false,
    action: (String, String, Double) -> Unit
) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
        if (page.leading.isNotBlank()) ChromeButton("返回", size = 40.dp, onClick = { action(page.leading, "", 0.0) }) {
            PageIcon("chevron-left", pageInk, Modifier.size(22.dp))
        }
        Column(
            Modifier.weight(1f).padding(top = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                page.title,
                color = pageInk,
                fontSize = if (large) 32.sp else 27.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = (-1).sp,
                lineHeight = 34.sp
            )
            if (page.subtitle.isNotBlank()) Text(
                page.subtitle,
                color = topGlassForegroundColor(LocalInterfacePalette.current.headerSubtitle, LocalInterfacePalette.current.topMuted),
                fontSize = 14.sp,
                lineHeight = 19.sp,
                modifier = Modifier.padding(top = 5.dp)
            )
        }
        if (page.trailing.isNotBlank()) Box(Modifier.padding(top = 9.dp), contentAlignment = Alignment.TopStart) {
            // Only the home page gets the dropdown chevron and the leading icon on its trailing
            // pill.
            PagePill(page.trailingLabel, { action(page.trailing, "", 0.0) }, height = 34.dp, trailing = if (page.id == "home") "chevron-down" else "", leading = if (page.id == "home") page.trailingIcon else "")
        }
    }
}

@Composable
fun PageSectionHeading(
    section: NativePageSection,
    modifier: Modifier = Modifier,
    action: (String, String, Double) -> Unit
) {
    Row(
        modifier.fillMaxWidth().heightIn(min = 30.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            section.title, color = pageInk, fontSize = 16.sp,
            lineHeight = 21.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f)
        )
        if (section.more.isNotBlank()) {
            PagePill(section.moreLabel, { action(section.more, "", 0.0) }, trailing = "chevron-right")
        }
    }
}

@Composable
fun PageSort(section: NativePageSection, action: (String, String, Double) -> Unit) {
    val expanded = remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        Row(
            Modifier.heightIn(min = 34.dp).chromeClickable(
                corner = 10.dp
            ) { expanded.value = true }, verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Shows the first selected option's title, or nothing when no option is selected.
            Text(section.items.firstOrNull { it.selected }?.title.orEmpty(), color = LocalInterfacePalette.current.selectionLabel, fontSize = 12.sp)
            PageIcon("chevron-down", pageMuted, Modifier.padding(start = 3.dp).size(14.dp))
        }
        LiquidDropdown(expanded = expanded.value, onDismissRequest = { expanded.value = false }
        ) {
            section.items.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option.title, fontSize = 12.sp) },
                    onClick = {
                        expanded.value = false
                        action(option.action, "", 0.0)
                    }
                )
            }
        }
    }
}

@Composable
fun NativePageRow(
    item: NativePageItem,
    height: Dp = 68.dp,
    art: Dp = 56.dp,
    titleSize: Int = 15,
    subtitleSize: Int = 12,
    divider: Boolean = false,
    chevron: Boolean = false,
    playing: Boolean = false,
    alwaysArt: Boolean = false,
    pending: Boolean = false,
    action: (String) -> Unit
) {
    val rowPress = rememberPressSource()
    // This radius must match the artwork radius below, 11dp at 50dp art and up, otherwise 7dp.
    val cover = rememberCoverSource(item.action, if (art >= 50.dp) 11.dp else 7.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .height(height)
            .chromeRowPressed(rowPress)
            .clickable(
                interactionSource = rowPress,
                indication = null,
                enabled = !item.disabled && item.action.isNotBlank(),
                onClick = {
                    cover.select()
                    action(item.action)
                }
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(if (art >= 50.dp) 13.dp else 10.dp)
    ) {
        // The art slot is kept even for a blank image when chevron or alwaysArt is set, so those
        // rows align. PageArtwork then draws its placeholder icon.
        if (item.image.isNotBlank() || chevron || alwaysArt) {
            Box(Modifier.size(art)) {
                PageArtwork(
                    item.image,
                    Modifier.size(art),
                    if (art >= 50.dp) 11.dp else 7.dp,
                    if (item.action.startsWith("open:") || item.action.startsWith("playlist:") || item.action.startsWith("album:")) cover.key else ""
                )
                // A pending load takes precedence over the now-playing badge of a selected item.
                if (pending) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(
                            Modifier.size(20.dp),
                            color = pageAccent,
                            strokeWidth = 2.dp
                        )
                    }
                } else if (item.selected) {
                    Box(
                        Modifier.fillMaxSize().background(Color.Black.copy(alpha = .32f)),
                        contentAlignment = Alignment.Center
                    ) {
                        NowPlayingBadge(playing)
                    }
                }
            }
        }
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                item.title,
                color = if (item.selected) pageAccent else pageInk.copy(if (item.disabled) .45f else 1f),
                fontSize = titleSize.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = (titleSize * 1.4).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The subtitle line is shown when either the subtitle text or any audio specs exist.
            if (item.subtitle.isNotBlank() || item.audioSpecs.isNotEmpty()) {
                NativeSongSubtitle(
                    item,
                    subtitleSize,
                    (subtitleSize * 1.5).sp,
                    Modifier.padding(top = 2.dp)
                )
            }
        }
        if (item.duration.isNotBlank()) {
            Text(
                item.duration,
                color = pageMuted,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        // A secondary action replaces the chevron; the two are never shown together.
        if (item.secondary.isNotBlank()) {
            ChromeButton("更多", size = 36.dp, onClick = { action(item.secondary) }) {
                PageIcon("more", pageMuted, Modifier.size(18.dp))
            }
        } else if (chevron) {
            PageIcon("chevron-right", pageMuted, Modifier.size(16.dp))
        }
    }
    // The divider is emitted after the Row as a sibling, so it sits below the row only when the
    // caller lays children out vertically.
    if (divider) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(LocalInterfacePalette.current.divider)
        )
    }
}

// A static glyph when paused or with reduced motion, otherwise animated equalizer bars.
@Composable
private fun NowPlayingBadge(playing: Boolean) {
    if (!playing || LocalLiquidReduced.current) {
        ChromeGlyph(
            if (playing) "play" else "pause",
            Color.White,
            Modifier.size(13.dp)
        )
        return
    }
    val animation = rememberInfiniteTransition("now-playing-eq")
    val bars = List(3) { index ->
        animation.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(420 + index * 90, easing = LinearEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "eq-$index"
        )
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        bars.forEach { bar ->
            Box(
                Modifier
                    .size(width = 3.dp, height = (5 + bar.value * 6).dp)
                    .clip(RoundedCornerShape(1.5.dp))
                    .background(LocalInterfacePalette.current.nowPlayingAccent)
            )
        }
    }
}
