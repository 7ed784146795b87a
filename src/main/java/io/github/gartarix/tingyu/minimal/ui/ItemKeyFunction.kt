/*
 * Turns a two-argument key lambda into a key lookup by index over items.
 */
package io.github.gartarix.tingyu.minimal.ui

class ItemKeyFunction(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
