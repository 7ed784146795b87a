package io.github.gartarix.tingyu.chrome

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalNativePageBottomPx: ProvidableCompositionLocal<Float> = staticCompositionLocalOf { 0f }

/**
 * Returns how far the page bottom extends past the highest footer top that lies
 * within the page, plus [gapPx]; 0 when no footer overlaps the page.
 */
fun nativePageBottomClearance(
    pageTopPx: Float,
    pageHeightPx: Float,
    footerTopsPx: List<Float>,
    gapPx: Float,
): Float {
    val pageBottomPx = pageTopPx + pageHeightPx
    // Footers above the page, or at or below its bottom, are ignored; the smallest remaining top
    // sets the clearance.
    val footerTopPx = footerTopsPx
        .filter { it >= pageTopPx && it < pageBottomPx }
        .minOrNull()
        ?: return 0f
    // Example: top 100, height 500, footers 550 and 700, gap 8 gives 600 - 550 + 8 = 58.
    return (pageBottomPx - footerTopPx + gapPx).coerceAtLeast(0f)
}

/**
 * Search pages and non-document settings pages fill the space below [top];
 * other pages are capped at that space.
 */
fun nativePageHeightPx(
    id: String,
    document: Boolean,
    requested: Float,
    top: Float,
    root: Float,
): Float {
    // Clamped so a top below root never gives a negative height.
    val availableHeightPx = (root - top).coerceAtLeast(0f)
    return when {
        id == "search" -> availableHeightPx
        id != "settings" || document -> minOf(requested, availableHeightPx)
        else -> availableHeightPx
    }
}
