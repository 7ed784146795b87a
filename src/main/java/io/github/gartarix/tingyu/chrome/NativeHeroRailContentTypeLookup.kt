/*
 * Turns a per-item content-type function into an index lookup over the held list.
 */
package io.github.gartarix.tingyu.chrome

class NativeHeroRailContentTypeLookup(
    private val contentType: (NativePageItem) -> Any?,
    private val items: List<NativePageItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
