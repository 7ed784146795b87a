/*
 * Renders a settings flow screen in Compose: a settings body drawn beneath a top glass header
 * holding a back button, a title and optional header actions, plus an overlay showing the flow's
 * current modal. Every user input leaves through the single action callback as a (name, payload,
 * amount) triple, such as "back" or "dismiss" with an empty payload and 0.0. The topGlass state is
 * shared. The header row reports its position into it, and its origin and content top then feed
 * the cutout path and the preview viewport given to the settings body.
 */
package io.github.gartarix.tingyu.chrome

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Starts from the palette-derived panel theme and overrides its first six copy parameters by
 * position, so this argument order must match the parameter order of copy.
 */
@Composable
internal fun settingsFlowTheme(): TyPanelTheme {
    val colors = LocalInterfacePalette.current
    val base = TyPanelTheme.from(LocalInterfacePalette.current)
    return base.copy(
        colors.sheet,
        colors.card,
        colors.settingsInk,
        colors.settingsMuted,
        colors.settingsAccentSurface,
        colors.border,
    )
}

@Composable
internal fun SettingsFlowPage(
    flow: TySettingsPage,
    page: NativePage,
    modifier: Modifier = Modifier,
    action: (String, String, Double) -> Unit,
) {
    val theme = settingsFlowTheme()
    val flowKey = flow.key
    // Keeps the last shown modal so the overlay can still render it while closing.
    val heldModal = remember(flowKey) { mutableStateOf(flow.modal) }
    // Always holds the newest modal, so a handler captured by an older modal can compare itself
    // against the modal that is current now.
    val latestModal = rememberUpdatedState(flow.modal)
    // Runs after each successful composition and copies only non-null modals. Once the flow clears
    // its modal, heldModal keeps the last one until flowKey changes and remember creates fresh
    // state.
    SideEffect {
        if (flow.modal != null) heldModal.value = flow.modal
    }
    val contentBackground = page.surfaceColors()
    // Always enabled, so system back never leaves the screen directly. It sends "dismiss" while a
    // modal is open and "back" otherwise.
    BackHandler(enabled = true) { action(if (flow.modal != null) "dismiss" else "back", "", 0.0) }
    val density = LocalDensity.current
    // Recreated for each flow key, so cutouts registered by one flow are not reused by the next.
    val settingsCutouts = remember(flowKey) { SettingsPreviewCutouts() }
    val liveEnabled = LocalSettingsTraceIdentity.current.liveEnabled
    BoxWithConstraints(modifier) {
        val viewportWidth = constraints.maxWidth.toFloat()
        val viewportHeight = constraints.maxHeight.toFloat()
        val headerInset = 22.dp
        val topGlass = rememberTyTopGlassState(page.safeTop + 84f)
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            TyTopGlassContentLayer(
                topGlass,
                contentBackground,
                null,
                null,
                Modifier.fillMaxSize(),
                {
                    // A cutout path is built only when live tracing is enabled. A non-finite
                    // origin top (NaN or infinity) falls back to 0f, and 28.dp is converted to
                    // pixels with the current density.
                    if (liveEnabled) {
                        settingsCutouts.path(
                            topGlass.originLeftPx,
                            topGlass.originTopPx.takeIf(Float::isFinite) ?: 0f,
                            with(density) { 28.dp.toPx() },
                        )
                    } else {
                        null
                    }
                },
            ) {
                val originTopPx = topGlass.originTopPx.takeIf(Float::isFinite) ?: 0f
                // The viewport spans from the glass content top to the bottom of the constraints.
                // For example, origin (0, 0), contentTop 100.dp at density 2 and a 1080x2400 box
                // give Rect(0, 200, 1080, 2400).
                CompositionLocalProvider(
                    LocalSettingsPreviewCutouts provides settingsCutouts,
                    LocalSettingsPreviewViewport provides Rect(
                        topGlass.originLeftPx,
                        with(density) { topGlass.contentTop.toPx() } + originTopPx,
                        topGlass.originLeftPx + viewportWidth,
                        originTopPx + viewportHeight,
                    ),
                ) {
                    // Keying on flow.key discards the page view's remembered state whenever a
                    // different flow is shown. Bottom padding is 24 plus page.safeBottom, in dp.
                    key(flow.key) {
                        TySettingsPageView(flow, theme, Modifier.fillMaxSize(), topGlass.contentTop, (24 + page.safeBottom).dp, action)
                    }
                }
            }
            TyTopGlassSurface(topGlass, contentBackground)
            TyTopGlassForeground {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = headerInset, top = (24 + page.safeTop).dp, end = headerInset, bottom = 20.dp)
                        .heightIn(min = 40.dp)
                        .onGloballyPositioned {
                            // Feeds the header's window y and pixel height into topGlass, which
                            // the content layer above reads through contentTop and origin.
                            topGlass.reportHeader(it.positionInWindow().y, it.size.height)
                        },
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .semantics {
                            contentDescription = "返回"
                        }
                        .chromeClickable(role = Role.Button, scaleTo = 0.94f) { action("back", "", 0.0) },
                    contentAlignment = Alignment.Center,
                ) {
                    PageIcon("chevron-left", topGlassForegroundColor(theme.text, LocalInterfacePalette.current.topInk), Modifier.size(24.dp))
                }
                Text(
                    flow.title.ifBlank { page.title },
                    modifier = Modifier.padding(start = 10.dp).weight(1f),
                    color = topGlassForegroundColor(theme.text, LocalInterfacePalette.current.topInk),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 30.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Each header action id resolves to the first node with that id, and ids with no
                // matching node draw nothing. A blank icon gives a text pill 40 to 112.dp wide;
                // otherwise the button is a 40.dp round icon. Disabled nodes are not clickable.
                flow.headerActions.forEach { actionId ->
                    flow.nodes.firstOrNull { it.id == actionId }?.let { node ->
                        Box(
                            modifier = Modifier
                                .then(if (node.icon.isBlank()) Modifier.widthIn(min = 40.dp, max = 112.dp).height(40.dp).padding(horizontal = 6.dp) else Modifier.size(40.dp))
                                .clip(RoundedCornerShape(999.dp))
                                .semantics {
                                    contentDescription = node.title
                                }
                                .chromeClickable(enabled = !node.disabled) { action(TySettingEvent.action(node.action), "", 0.0) },
                            contentAlignment = Alignment.Center,
                        ) {
                            if (node.icon.isBlank()) Text(node.title, color = theme.text, fontSize = 12.sp, maxLines = 1) else PageIcon(node.icon, theme.text, Modifier.size(20.dp))
                        }
                    }
                }
                }
            }
            // The overlay is visible only while flow.modal is non-null. During closing its content
            // falls back to heldModal so the dialog can still render.
            TyPanelOverlay(
                flow.modal != null,
                LocalInterfacePalette.current.light,
                onClose = { action("dismiss", "", 0.0) },
            ) {
                (flow.modal ?: heldModal.value)?.let { modal ->
                    // Drops events from a modal that is no longer the current one.
                    val modalAction: (String, String, Double) -> Unit = { name, payload, amount ->
                        if (latestModal.value?.key == modal.key) action(name, payload, amount)
                    }
                    // Inside the modal the viewport is the whole constraint box from (0, 0),
                    // unlike the page body, which is offset by the glass origin.
                    CompositionLocalProvider(
                        LocalSettingsPreviewViewport provides Rect(0f, 0f, viewportWidth, viewportHeight),
                    ) {
                        // The final argument is true only when the modal defines a layout.
                        TyDialogFrame(theme, modal.title, modal.subtitle, { modalAction("dismiss", "", 0.0) }, modal.layout != null) {
                            // Keying on the modal key resets the content's remembered state when
                            // one modal replaces another.
                            key(modal.key) {
                                TySettingsContent(modal, theme, modalAction)
                            }
                        }
                    }
                }
            }
        }
    }
}
