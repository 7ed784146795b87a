/*
 * Groups the route, session, key and navigation strings with a live flag, defaulting to empty
 * strings and true.
 */
package io.github.gartarix.tingyu.chrome

data class SettingsTraceIdentity(
    val route: String = "",
    val session: String = "",
    val key: String = "",
    val navigation: String = "",
    val liveEnabled: Boolean = true,
)
