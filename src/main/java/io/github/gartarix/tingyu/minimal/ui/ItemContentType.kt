/*
 * Supplies a content type for each list index, and every lookup returns null.
 */
package io.github.gartarix.tingyu.minimal.ui

class ItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
