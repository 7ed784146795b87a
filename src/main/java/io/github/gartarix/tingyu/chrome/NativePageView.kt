/*
 * Renders a native page in a Compose box. It picks a background gradient from the interface
 * palette, swaps in a density based on an optional CSS scale, and routes the page to one page
 * composable chosen by its document, id and key. Every action from those composables passes
 * through a wrapper that clears keyboard focus unless keepsEditing says the action keeps the
 * current text input, then forwards it to onAction.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.Density
import kotlin.text.startsWith

@Composable
fun NativePage.surfaceColors(): List<Color> {
    val palette = LocalInterfacePalette.current
    // A light palette wins over every page check, so a light settings page gets
    // palette.backgrounds rather than settingsBackgrounds; the home flag is only consulted for ids
    // other than settings and search.
    return when {
        palette.light -> palette.backgrounds
        id == "settings" -> palette.settingsBackgrounds
        id == "search" -> palette.searchBackgrounds
        home -> palette.homeBackgrounds
        else -> palette.backgrounds
    }
}

@Composable
fun NativePageView(
    page: NativePage,
    modifier: Modifier,
    cssScale: Float? = null,
    onAction: (id: String, action: String, value: Double) -> Unit,
) {
    // Read before the density override below, so the fallback density and density.fontScale are
    // the outer values, not the CSS-scaled ones.
    val density = LocalDensity.current
    val focusManager = LocalFocusManager.current
    // Drops keyboard focus for actions that end editing before forwarding them.
    val handleAction = remember(page, focusManager, onAction) {
        { id: String, text: String, value: Double ->
            if (!page.keepsEditing(id)) {
                focusManager.clearFocus()
            }
            onAction(id, text, value)
        }
    }
    val surfaceColors = page.surfaceColors()
    Box(
        modifier = if (page.document == null) {
            modifier.background(Brush.verticalGradient(surfaceColors))
        } else {
            modifier
        },
        contentAlignment = Alignment.TopStart,
    ) {
        val palette = LocalInterfacePalette.current
        val colorScheme = interfaceMaterialScheme(palette, MaterialTheme.colorScheme)
        MaterialTheme(colorScheme = colorScheme) {
            // With cssScale 2f, 1.dp becomes 2 pixels whatever the device density, and fontScale
            // is pinned to 1.
            CompositionLocalProvider(
                LocalDensity provides Density(cssScale ?: density.density, 1f),
            ) {
                val document = page.document
                // Order matters: document checks come first, and key-prefix checks must precede
                // plain id checks, e.g. a settings page keyed "settings:rear:x" must reach
                // NativeRearControlPage, not NativeSettingsPage.
                if (document?.flow != null) {
                    SettingsFlowPage(document.flow, page, Modifier.fillMaxSize(), handleAction)
                } else if (document != null) {
                    NativeSettingsDocumentView(document, Modifier.fillMaxSize(), handleAction)
                } else if (page.id == "settings" && page.key.startsWith("settings:rear:")) {
                    // Gets the outer fontScale explicitly because the local Density fixes it at 1.
                    NativeRearControlPage(page, Modifier.fillMaxSize(), density.fontScale, handleAction)
                } else if (page.id == "settings") {
                    NativeSettingsPage(page, Modifier.fillMaxSize(), handleAction)
                } else if (page.id == "search") {
                    NativeSearchPage(page, Modifier.fillMaxSize(), handleAction)
                } else if (page.id == "home" && !page.key.startsWith("library:")) {
                    NativeHomePage(page, Modifier.fillMaxSize(), handleAction)
                } else if (page.id == "collection" && page.key.startsWith("collection:artist:")) {
                    NativeDirectoryPage(page, Modifier.fillMaxSize(), handleAction)
                } else if (page.id == "collection") {
                    MediaDetailScaffold(page, Modifier.fillMaxSize(), handleAction)
                } else {
                    NativeDirectoryPage(page, Modifier.fillMaxSize(), handleAction)
                }
            }
        }
    }
}

// True when the action should leave the current text input focused.
fun NativePage.keepsEditing(action: String): Boolean =
    action.startsWith("scroll:") ||
        action.startsWith("preview:") ||
        action.startsWith("preview-tap:") ||
        action.startsWith("submit:") ||
        action.startsWith("focus:") ||
        sections.any { section -> section.action == action || section.request == action } ||
        document?.controls?.any { control -> control.id == action && control.kind != "click" } == true
