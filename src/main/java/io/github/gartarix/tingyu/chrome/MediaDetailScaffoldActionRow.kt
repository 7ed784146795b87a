/*
 * Draws a full-width bar of three 44.dp icon buttons. Each tap is reported through apply as an
 * action string, an empty string and 0.0. The back and menu buttons send the page's leading and
 * trailing values, while the filter button sends the literal "filterToggle". The caller owns
 * filterOpen: this code only sets it to true, which disables every button here, so closing the
 * panel is up to other holders of that state. Each button's label is looked up in labels by its
 * key.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Row of leading, filter and trailing action buttons drawn by the media detail scaffold.
// The buttons are disabled while the filter panel is open.
@Composable
internal fun MediaDetailScaffoldActionRow(
    apply: (String, String, Double) -> Unit,
    page: NativePage,
    section: NativePageSection?,
    filterOpen: MutableState<Boolean>,
    labels: List<NativePageItem>,
) {
    // The bar has 26.dp of horizontal padding on each side, a height fixed at
    // NativeSearchBarHeight, and its buttons centred vertically.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 26.dp)
            .height(NativeSearchBarHeight),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChromeButton(
            label = mediaDetailScaffoldLabel(labels, "back"),
            enabled = !filterOpen.value,
            size = 44.dp,
            onClick = { apply(page.leading, "", 0.0) },
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        }
        // The weighted spacer takes all the leftover width, so back sits at the start and filter
        // and menu sit together at the end.
        Spacer(Modifier.weight(1f))
        ChromeButton(
            label = mediaDetailScaffoldLabel(labels, "filterToggle"),
            enabled = !filterOpen.value,
            size = 44.dp,
            onClick = {
                // Only open the filter panel when there is a section to filter.
                if (section != null) {
                    // The apply call below runs whether or not section is null, so the toggle
                    // action is reported even when the panel stays closed.
                    filterOpen.value = true
                }
                apply("filterToggle", "", 0.0)
            },
        ) {
            Icon(Icons.Filled.FilterList, contentDescription = null)
        }
        ChromeButton(
            label = mediaDetailScaffoldLabel(labels, "menu"),
            enabled = !filterOpen.value,
            size = 44.dp,
            onClick = { apply(page.trailing, "", 0.0) },
        ) {
            Icon(Icons.Filled.MoreVert, contentDescription = null)
        }
    }
}
