/*
 * Receives a chrome action tagged with an id and a session, carrying a numeric value.
 */
package io.github.gartarix.tingyu.chrome

interface ChromeActionListener {
  fun onAction(id: String, session: String, action: String, value: Double)
}
