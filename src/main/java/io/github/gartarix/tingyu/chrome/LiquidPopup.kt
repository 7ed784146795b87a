package io.github.gartarix.tingyu.chrome

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties

/**
 * Shared floating panel primitive for dropdowns, menus, and pickers. Without a
 * position provider it anchors at the trigger's top edge shifted by [offset],
 * and it drops enter and exit motion when reduced motion is requested.
 */
@Composable
fun LiquidPopup(
    visible: Boolean,
    onDismissRequest: () -> Unit,
    offset: IntOffset = IntOffset.Zero,
    position: PopupPositionProvider? = null,
    content: @Composable () -> Unit,
) {
    // Keep the popup composed until its exit completes. This gives the
    // component one owned exit transition instead of making each caller choose
    // between "immediate disappearance" and ad-hoc delays.
    val transition = remember { MutableTransitionState(false) }
    // Set on every recomposition. The state starts at false, so the first show runs the enter
    // transition instead of appearing already visible.
    transition.targetState = visible
    val reduceAnimations = LocalLiquidReduced.current
    // Stays composed while shown, while a show is requested, or while an enter or exit is still
    // running. Only after the exit settles with both states false does the Popup leave
    // composition.
    if (transition.currentState || transition.targetState || !transition.isIdle) {
        // Offsets are in pixels. Keep +y downward but mirror x in RTL so
        // callers do not accidentally hard-code left/right.
        val positionProvider = position ?: remember(offset) {
            // Rebuilt only when offset changes, so the same provider is reused across
            // recompositions.
            object : PopupPositionProvider {
                override fun calculatePosition(
                    anchorBounds: IntRect,
                    windowSize: IntSize,
                    layoutDirection: LayoutDirection,
                    popupContentSize: IntSize,
                ): IntOffset {
                    val x = if (layoutDirection == LayoutDirection.Ltr) {
                        anchorBounds.left + offset.x
                    } else {
                        // In RTL the popup's right edge lines up with the anchor's right edge, and
                        // a positive offset.x moves it further left. Example: right=300,
                        // width=100, offset.x=10 gives x=190.
                        anchorBounds.right - popupContentSize.width - offset.x
                    }
                    // Measured from the anchor's top, not its bottom, so the popup covers the
                    // trigger unless offset.y moves it down.
                    return IntOffset(x, anchorBounds.top + offset.y)
                }
            }
        }
        Popup(
            positionProvider,
            onDismissRequest = onDismissRequest,
            properties = PopupProperties(
                focusable = true,
                dismissOnBackPress = true,
                dismissOnClickOutside = true,
            ),
        ) {
            AnimatedVisibility(
                visibleState = transition,
                enter = if (reduceAnimations) {
                    EnterTransition.None
                } else {
                    // Scaling from the top centre matches the top-edge anchoring, so the panel
                    // grows downward.
                    fadeIn(tween(140)) +
                        scaleIn(
                            initialScale = 0.92f,
                            transformOrigin = TransformOrigin(0.5f, 0f),
                            animationSpec = spring(dampingRatio = TingYuMotion.PanelDamping, stiffness = TingYuMotion.PanelStiffness),
                        )
                },
                exit = if (reduceAnimations) {
                    ExitTransition.None
                } else {
                    fadeOut(tween(TingYuMotion.PopupExitMs)) +
                        scaleOut(targetScale = 0.96f, transformOrigin = TransformOrigin(0.5f, 0f), animationSpec = tween(TingYuMotion.PopupExitMs))
                },
            ) { content() }
        }
    }
}

/**
 * Project-wide drop-down panel. It is placed by [LiquidMenuPosition] with an 8dp gap,
 * sizes its width to the widest item, caps its height at 480dp and scrolls vertically
 * when the content overflows.
 */
@Composable
fun LiquidDropdown(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    val density = LocalDensity.current
    val gap = with(density) { 8.dp.roundToPx() }
    // Keyed on the pixel gap, so a density change rebuilds the provider. For example, at density
    // 2.0 the gap is 16px.
    val liquidMenuPosition = remember(gap) { LiquidMenuPosition(gap) }

    LiquidPopup(
        visible = expanded,
        onDismissRequest = onDismissRequest,
        position = liquidMenuPosition
    ) {
        val palette = LocalInterfacePalette.current
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = palette.menuSurface,
            contentColor = palette.menuInk,
            tonalElevation = 0.dp,
            shadowElevation = 6.dp
        ) {
            // heightIn comes before verticalScroll to cap the scroll viewport at 480dp. The
            // padding comes after it, so it scrolls with the items.
            Column(
                modifier = Modifier
                    .width(IntrinsicSize.Max)
                    .heightIn(max = 480.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(vertical = 8.dp),
                content = content
            )
        }
    }
}

/**
 * Drop-down placement: [gapPx] below the anchor, start edges aligned (end edges in RTL), kept
 * inside the window; it flips above the anchor when there is no room below.
 */
internal class LiquidMenuPosition(private val gapPx: Int) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val x = if (layoutDirection == LayoutDirection.Ltr) anchorBounds.left else anchorBounds.right - popupContentSize.width
        val below = anchorBounds.bottom + gapPx
        val above = anchorBounds.top - gapPx - popupContentSize.height
        val y = if (below + popupContentSize.height <= windowSize.height || above < 0) below else above
        return IntOffset(
            x.coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0)),
            y.coerceIn(0, (windowSize.height - popupContentSize.height).coerceAtLeast(0)),
        )
    }
}
