/*
 * Turns a cover click into a no-argument callback over one fixed source and item.
 */
package io.github.gartarix.tingyu.chrome

/**
 * 选中封面来源后执行条目的 action.
 */
internal class CoverPlayClick(private val source: CoverSource, private val action: (String, String, Double) -> Unit, private val item: NativePageItem) : () -> Unit {
    override fun invoke() {
        source.select()
        // Runs only after select() returns; trailing arguments are always empty and 0.0.
        action(item.action, "", 0.0)
    }
}
