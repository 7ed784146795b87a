package io.github.gartarix.tingyu.chrome

/** Published native footer state. */
data class NativeFooterRoute(
    val route: String = "home",
    val detail: Boolean = false,
    val artist: Boolean = false,
) {
    /** Follows a tab route; any other route keeps the current state. */
    fun follow(
        route: String,
        detail: Boolean,
        pageTarget: String,
    ): NativeFooterRoute {
        if (route in setOf("home", "collection", "search")) {
            return NativeFooterRoute(route, detail, pageTarget.startsWith("collection:artist:"))
        }
        return this
    }
}
