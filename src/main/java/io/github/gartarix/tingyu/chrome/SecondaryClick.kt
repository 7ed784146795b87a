/*
 * Binds one item into a no-argument callback passing its secondary value, plus empty string and
 * 0.0.
 */
package io.github.gartarix.tingyu.chrome

/**
 * 执行条目的 secondary action.
 */
internal class SecondaryClick(private val action: (String, String, Double) -> Unit, private val item: NativePageItem) : () -> Unit {
    override fun invoke() = action(item.secondary, "", 0.0)
}
