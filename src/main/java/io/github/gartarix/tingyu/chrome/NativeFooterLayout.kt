/*
 * Decides whether the stage bar, navigation bar and mini player are visible for a route, and
 * computes the rectangle each one occupies in the window. targetVisible handles transient states
 * first (web drawer, immersive hiding, a stage launch or exit) and then hands off to visible,
 * which holds the per-route rules. rect works from viewport size and insets alone. Everything is
 * stateless. The timing and offset constants are not read anywhere in this object.
 */
package io.github.gartarix.tingyu.chrome

/**
 * Pure native-footer policy. 840 and 600 are the window-width and window-height breakpoints.
 */
object NativeFooterLayout {
    const val SettingsDepthExitMs = 220
    const val FooterExitMs = 220
    const val FooterEnterMs = 250
    const val FooterStageReturnDelayMs = 90
    const val FooterStageReturnMs = 280
    const val MiniSlideOffsetDp = 14f
    const val NavSlideOffsetDp = 20f
    const val SettingsDepthOffsetDp = 14f

    fun miniPresenceAlpha(
        route: String,
        presence: Float,
        returningFromStage: Boolean,
    ): Float {
        // Settings reached from the stage never shows the mini player.
        return if (route == "settings" && returningFromStage) 0f else presence
    }

    /**
     * Callers can pass this result as settingsIsRoot, so the nav bar shows only on the settings
     * index page.
     */
    fun settingsRoot(
        route: String,
        pageTarget: String,
        stableRequest: Boolean = true,
    ): Boolean =
        stableRequest && route == "settings" && pageTarget == "settings:index"

    fun targetVisible(
        id: String,
        route: String,
        returningRoute: String = route,
        launchingStage: Boolean = false,
        exitingStage: Boolean = false,
        detail: Boolean = false,
        viewportWidth: Float = 393f,
        artistDetail: Boolean = false,
        settingsIsRoot: Boolean = true,
        webDrawerOpen: Boolean = false,
        immersiveFooterHidden: Boolean = false,
    ): Boolean {
        if (webDrawerOpen) return false
        // Immersive hiding covers the nav bar and mini player but never the stage, while an open
        // web drawer hides all three.
        if (id != "stage" && immersiveFooterHidden) return false
        // The stage stays hidden while it is still launching, even when the route is already
        // stage.
        if (id == "stage") return route == "stage" && !launchingStage
        if (id == "nav") {
            // The nav bar is hidden during a stage launch, and on the stage route unless the stage
            // is exiting.
            if (!launchingStage && (route != "stage" || exitingStage)) {
                // While the stage exits, the footer follows the route being returned to.
                if (route == "stage" && exitingStage) {
                    return visible("nav", returningRoute, detail, viewportWidth, artistDetail, settingsIsRoot)
                }
                return visible("nav", route, detail, viewportWidth, artistDetail, settingsIsRoot)
            }
            return false
        }
        // The mini player follows the route behind the stage, so route stage with returningRoute
        // home shows it.
        if (route == "stage" || launchingStage) {
            return visible("mini", returningRoute, detail, viewportWidth, artistDetail, settingsIsRoot)
        }
        return visible("mini", route, detail, viewportWidth, artistDetail, settingsIsRoot)
    }

    fun visible(
        id: String,
        route: String,
        detail: Boolean,
        viewportWidth: Float,
        artistDetail: Boolean = false,
        settingsIsRoot: Boolean = true,
    ): Boolean {
        // An artist page inside collection hides every id, the stage included.
        if (route == "collection" && artistDetail) return false
        if (id == "stage") return route == "stage"
        if (id == "nav") return when (route) {
            "home" -> true
            "search" -> true
            // Collection detail hides the bottom bar unless the side rail is shown.
            "collection" -> !detail || viewportWidth >= 840f
            "settings" -> settingsIsRoot
            else -> false
        }
        // Any id other than stage or nav is treated as the mini player.
        return route in setOf("home", "collection", "search")
    }

    fun rect(
        id: String,
        viewportWidth: Float,
        viewportHeight: Float,
        insetTop: Float,
        insetBottom: Float,
        artistDetail: Boolean,
    ): ChromeRect {
        val sideRail = viewportWidth >= 840f
        val compactVertical = sideRail && viewportHeight <= 600f
        if (id == "stage") {
            // In landscape the stage is capped at 430 wide. For example, with a 1000x500 viewport
            // and no inset it gets x 285 and y 394.
            if (viewportWidth > viewportHeight) {
                val width = minOf(viewportWidth - 20f, 430f)
                return ChromeRect((viewportWidth - width) / 2, viewportHeight - 96f - insetBottom - 10f, width, 96f, 1f)
            }
            // With a portrait side rail, for example 900x1200, the width is min(752, 600) = 600 at
            // x 150.
            val width = if (sideRail) minOf(viewportWidth - 148f, 600f) else viewportWidth - 20f
            return ChromeRect((viewportWidth - width) / 2, viewportHeight - 96f - insetBottom - 10f, width, 96f, 1f)
        }
        if (id == "nav") {
            if (sideRail) return ChromeRect(if (compactVertical) 8f else 12f, 16f + insetTop, 80f, viewportHeight - 32f - insetTop, 1f)
            return ChromeRect(10f, viewportHeight - 62f - insetBottom, viewportWidth - 20f, 54f, 1f)
        }
        if (sideRail) {
            return ChromeRect(
                if (compactVertical) 108f else 116f,
                viewportHeight - if (compactVertical) 72f else 76f,
                viewportWidth - if (compactVertical) 128f else 148f,
                if (compactVertical) 64f else 62f,
                1f,
            )
        }
        // The mini player's bottom sits at height-68, which is 6 above the nav bar's top at
        // height-62. With artistDetail set, it moves down into the 54-tall slot the nav bar would
        // use.
        return ChromeRect(10f, viewportHeight - (if (artistDetail) 54f else 114f) - insetBottom, viewportWidth - 20f, 46f, 1f)
    }
}
