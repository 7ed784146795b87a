/*
 * Renders a full-size fallback panel for a native page that did not load, showing a route-specific
 * title, a short explanation and a retry pill that invokes the caller's onRetry. All colors come
 * from the ambient interface palette, so the panel follows whichever palette the surrounding
 * composition provides.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun NativePageFallbackPanel(
    route: String,
    light: Boolean,
    modifier: Modifier = Modifier,
    onRetry: () -> Unit,
) {
    // The palette is read from a composition local, so this runs only inside composition, under
    // whatever provider sits above it.
    val palette = LocalInterfacePalette.current
    val background = Brush.verticalGradient(palette.fallbackBackgrounds)
    val ink = palette.fallbackInk
    val muted = palette.fallbackMuted
    val accent = palette.fallbackAccent
    // Route names are matched exactly; any other value, including an empty string, gets the
    // generic title.
    val title = when (route) {
        "home" -> "首页没有完成加载"
        "search" -> "搜索页没有完成加载"
        "collection" -> "这个歌单没有完成加载"
        "settings" -> "设置页没有完成加载"
        else -> "页面没有完成加载"
    }
    Box(modifier.background(background)) {
        Column(
            Modifier.align(Alignment.Center).padding(horizontal = 36.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(title, color = ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Text(
                "原生页面暂时没有接管成功。可以重试一次；如果反复出现，请在设置里反馈当前页面名称。",
                color = muted,
                fontSize = 13.sp, lineHeight = 19.sp,
            )
            // A 42dp height with a 21dp corner radius (half the height) makes a full pill, and the
            // same radius is passed to chromeClickable. Padding comes after the click modifier, so
            // the horizontal padding stays inside the tappable area.
            Box(
                Modifier.height(42.dp)
                    .background(accent.copy(alpha = 0.16f), RoundedCornerShape(21.dp))
                    .chromeClickable(corner = 21.dp, onClick = { onRetry() })
                    .padding(horizontal = 26.dp),
                contentAlignment = Alignment.Center,
            ) { Text("重试", color = accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
        }
    }
}
