/*
 * Keeps an insertion-ordered cache of at most `limit` ready pages, keyed by page key, with the
 * newest entry last and the oldest evicted first. updateForRoute stores a page only if
 * pageBelongsToRoute accepts it. find and lastBrowsing scan in order and return the last match,
 * which is the most recently stored page.
 */
package io.github.gartarix.tingyu.chrome

internal class NativePageRetention(private val limit: Int = 12) {
    private val frames = LinkedHashMap<String, NativePage>()

    fun updateForRoute(
        page: NativePage,
        route: String,
        selected: Int,
        target: String,
        packetNavigation: String,
        navigation: String
    ): Boolean {
        return pageBelongsToRoute(
            page = page,
            route = route,
            selected = selected,
            target = target,
            packetNavigation = packetNavigation,
            navigation = navigation
        ) && update(page)
    }

    fun update(page: NativePage): Boolean {
        if (!nativePageReady(page)) return false
        // Removing first moves a re-stored key to the end; plain assignment would keep its old
        // position in a LinkedHashMap.
        frames.remove(page.key)
        frames[page.key] = page
        // Example: with limit 12 and 13 entries, the first key, which is the least recently
        // stored, is dropped.
        while (frames.size > limit) frames.remove(frames.keys.first())
        return true
    }

    fun find(route: String, selected: Int, target: String): NativePage? {
        var match: NativePage? = null
        frames.values.forEach { page ->
            if (page.id != route) return@forEach
            if (route == "home" && !page.key.startsWith(if (selected == 1) "library:" else "home:")) return@forEach
            // A target ending in ':' matches every key with that prefix.
            if (target.isNotEmpty() && if (target.endsWith(":")) {
                    !page.key.startsWith(target)
                } else {
                    page.key != target
                }
            ) return@forEach
            // Each later match overwrites this one, so the most recently stored matching page
            // wins.
            match = page
        }
        return match
    }

    fun clear() {
        frames.clear()
    }

    /**
     * Returns the most recently stored page whose id is home, collection or search, or null if
     * there is none.
     */
    fun lastBrowsing(): NativePage? {
        var match: NativePage? = null
        frames.values.forEach { page ->
            if (page.id in setOf("home", "collection", "search")) match = page
        }
        return match
    }
}
