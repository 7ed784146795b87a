/*
 * Parses a page from JSON, reads its "navigation" value with optString so that a missing key does
 * not throw, and prepares a native cache only when the page is enabled.
 */
package io.github.gartarix.tingyu.chrome

import org.json.JSONObject

/** Parsed page together with its prepared native cache, if enabled. */
class PreparedNativePage internal constructor(
    val page: NativePage,
    val navigation: String,
    internal val cache: NativeCachedPresentation?,
) {
    companion object {
        @JvmStatic
        fun parse(value: JSONObject): PreparedNativePage {
            val page = NativePage.parse(value)
            return PreparedNativePage(
                page,
                value.optString("navigation"),
                if (page.enabled) NativeShellCache.preparePage(value) else null,
            )
        }
    }
}
