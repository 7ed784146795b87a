/*
 * Parses a chrome surface from JSON and builds a native cached presentation from the same JSON
 * object only when the parsed surface is enabled, so a disabled surface has a null cache.
 */
package io.github.gartarix.tingyu.chrome

import org.json.JSONObject

/** Parsed chrome surface together with its prepared native cache, if enabled. */
class PreparedChromeSurface internal constructor(
    val surface: ChromeSurface,
    internal val cache: NativeCachedPresentation?,
) {
    companion object {
        @JvmStatic
        fun parse(value: JSONObject): PreparedChromeSurface {
            val surface = ChromeSurface.parse(value)
            return PreparedChromeSurface(
                surface,
                if (surface.enabled) NativeShellCache.prepareChrome(value) else null,
            )
        }
    }
}
