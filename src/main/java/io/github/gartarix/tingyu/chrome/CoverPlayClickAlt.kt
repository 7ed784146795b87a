/*
 * Selects the cover source, then runs the item's action with an empty string and 0.0.
 */
package io.github.gartarix.tingyu.chrome

internal class CoverPlayClickAlt(private val source: CoverSource, private val action: (String, String, Double) -> Unit, private val item: NativePageItem) : () -> Unit {
    override fun invoke() {
        source.select()
        action(item.action, "", 0.0)
    }
}
