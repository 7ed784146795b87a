/*
 * Binds one item into a no-argument callback that calls the handler with its action, an empty
 * string and 0.0.
 */
package io.github.gartarix.tingyu.chrome

private class NativeHeroRailItemAction(
    private val action: (String, String, Double) -> Unit,
    private val item: NativePageItem,
) : () -> Unit {
    override fun invoke() {
        action(item.action, "", 0.0)
    }
}
