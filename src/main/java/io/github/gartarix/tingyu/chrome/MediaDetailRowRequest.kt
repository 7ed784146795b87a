/*
 * Calls the action for the tracks section only when the cache accepts this row index for the
 * page's session.
 */
package io.github.gartarix.tingyu.chrome

internal suspend fun mediaDetailRowRequest(
    cache: NativeRowsCache,
    index: Int,
    page: NativePage,
    action: (String, String, Double) -> Unit,
    tracks: NativePageSection,
) {
    if (cache.request(index, page.session)) {
        // The offset rounds the index down to a multiple of 100, so index 257 sends 200.
        action(tracks.request, "", (index / 100 * 100).toDouble())
    }
}
