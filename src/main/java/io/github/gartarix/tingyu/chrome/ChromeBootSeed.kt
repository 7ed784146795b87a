/*
 * Seeds only on the first home frame with no web overlay, and only when live is missing the id or
 * holds false for it.
 */
package io.github.gartarix.tingyu.chrome

object ChromeBootSeed {
  fun shouldSeed(
    id: String,
    destination: String,
    firstHomeFrame: Boolean,
    webOverlay: Boolean,
    live: Map<String, Boolean>,
  ): Boolean = destination == "home" && firstHomeFrame && !webOverlay && live[id] != true
}
