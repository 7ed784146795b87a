/*
 * Computes chrome geometry. chromeSafeTop lowers a top edge by any excess of the native bottom
 * over the CSS bottom. chromeFooterRect passes to NativeFooterLayout, and chromeKeyboardPx picks a
 * keyboard height in px.
 */
package io.github.gartarix.tingyu.chrome

fun chromeSafeTop(top: Float, nativeBottom: Float, cssBottom: Float) =
    top - (nativeBottom - cssBottom).coerceAtLeast(0f)

fun chromeFooterRect(
    id: String, widthDp: Float, heightDp: Float, safeTopDp: Float,
    safeBottomDp: Float, density: Float, keyboardPx: Float = 0f,
    detail: Boolean = false
): ChromeRect {
    // Only the "nav" and "mini" footers grow by the keyboard, converted from px to dp.
    val keyboardDp = if (id == "nav" || id == "mini") keyboardPx / density else 0f
    return NativeFooterLayout.rect(
        id, widthDp, heightDp + keyboardDp,
        safeTopDp, safeBottomDp, detail)
}

/** Native IME height wins, then the window inset, then the gap to the screen bottom. */
fun chromeKeyboardPx(
    nativeImeDp: Float,
    imeInsetPx: Int,
    pinnedToScreenBottom: Boolean,
    screenPx: Float,
    rootPx: Float,
    density: Float
) = when {
    nativeImeDp >= 0f -> nativeImeDp * density
    imeInsetPx > 0 -> imeInsetPx.toFloat()
    pinnedToScreenBottom -> (screenPx - rootPx).coerceAtLeast(0f)
    else -> 0f
}
