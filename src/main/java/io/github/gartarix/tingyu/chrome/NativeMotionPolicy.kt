package io.github.gartarix.tingyu.chrome

/** Pure transaction classifier for route-key changes. */
object NativeMotionPolicy {
    val stiffness = 520f
    val damping = 1f

    private fun rootKey(key: String): Boolean = key in setOf("home", "library", "search", "settings:index") ||
        key.startsWith("home:") || key.startsWith("library:") || key.startsWith("search:")

    private fun contentId(key: String): String =
        if (key.startsWith("home:") || key.startsWith("library:")) key.split(':').take(2).joinToString(":") else key

    fun kind(from: String, to: String, backNavigation: Boolean, disabled: Boolean): NativeMotionKind {
        if (disabled || from.isEmpty() || from == to) return NativeMotionKind.NONE
        // Keys sharing the same content id show the same content, so there is no transition.
        if (contentId(from) == contentId(to)) return NativeMotionKind.NONE
        return when {
            rootKey(from) && rootKey(to) -> NativeMotionKind.TAB
            from != "stage" && to != "stage" -> if (backNavigation) NativeMotionKind.POP else NativeMotionKind.PUSH
            else -> NativeMotionKind.STAGE
        }
    }

    /** Strips the sub-page part from home, library and search keys. */
    fun pageRouteKey(key: String): String =
        if (key.startsWith("home:") || key.startsWith("library:") || key.startsWith("search:")) {
            key.split(':').first()
        } else {
            key
        }
}
