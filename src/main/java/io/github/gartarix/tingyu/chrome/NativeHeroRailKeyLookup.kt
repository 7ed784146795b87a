/*
 * Maps an index to the key function's result for the list item at that position.
 */
package io.github.gartarix.tingyu.chrome

class NativeHeroRailKeyLookup(
    private val key: (NativePageItem) -> Any?,
    private val items: List<NativePageItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
