/*
 * Decides whether a page may be stored and whether it matches the route being shown, and why an
 * interaction on a shown page is refused. pageInteractionRejection returns a reason code, where an
 * empty code means accepted.
 */
@file:JvmName("NativePageRetentionKt")

package io.github.gartarix.tingyu.chrome

fun nativePageReady(page: NativePage): Boolean {
    // Settings loading pages are never ready, and settings document pages need a non-null
    // document.
    return page.enabled && (!page.key.startsWith("settings:loading:")) && ((!page.key.startsWith("settings:document:")) || page.document != null)
}

fun pageBelongsToRoute(
    page: NativePage,
    route: String,
    selected: Int,
    target: String,
    packetNavigation: String,
    navigation: String
): Boolean {
    // Example: for route settings, target settings:index accepts only settings:index or
    // settings:document:rear-guide.
    return packetNavigation == navigation && page.id == route && (!((route == "home") && (!page.key.startsWith(if (selected == 1) "library:" else "home:")))) && (!((route == "collection") && (target.isNotEmpty() && page.key != target))) && (!((route == "settings") && (target == "settings:index" && (page.key !in setOf("settings:index", "settings:document:rear-guide"))))) && (!((route == "settings") && (target.startsWith("settings:document:") && (!page.key.startsWith(target)))) && (!((route == "settings") && (target.startsWith("settings:rear:") && (page.key != target)))))
}

fun pageInteractionIsCurrent(current: NativePage, shown: NativePage): Boolean {
    return pageInteractionRejection(current, shown).isEmpty()
}

fun pageInteractionRejection(current: NativePage, shown: NativePage): String {
    // Checks run in order, so a disabled page reports disabled-page even if session and key differ
    // too.
    return if (!current.enabled) "disabled-page" else if (current.session != shown.session) "session-mismatch" else if (current.key != shown.key) "key-mismatch" else ""
}
