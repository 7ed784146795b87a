/*
 * Resets the remembered minimal page to zero only for a positive session token, and notifies the
 * listener with a pageChanged action carrying 0.0.
 */
package io.github.gartarix.tingyu.chrome

/** Minimal 会话开始时重置最近页，会话非空时上报 pageChanged(0)。 */
internal fun minimalLastPageReset(host: ComposeChromeHost) {
    if (host.minimalSessionToken > 0) {
        host.minimalLastPage = 0
        if (host.minimal.session().isNotEmpty()) {
            host.listener.onAction("minimal", host.minimal.session(), "pageChanged", 0.0)
        }
    }
}
