/*
 * Turns a key function that takes an index and an item into one that takes only an index, for use
 * as a lazy list item key.
 */
package io.github.gartarix.tingyu.minimal.ui

/**
 * itemsIndexed 的 key 适配：按索引取出条目并交给 key 函数。
 */
private class IndexedItemKeyFunction<T> : (Int) -> Any {
    private val items: List<T>
    private val key: (Int, T) -> Any

    constructor(
        key: (Int, T) -> Any,
        items: List<T>
    ) {
        this.key = key
        this.items = items
    }

    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
