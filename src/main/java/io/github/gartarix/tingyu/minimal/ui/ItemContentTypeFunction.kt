/*
 * Gives every lazy list index a content type of null.
 */
package io.github.gartarix.tingyu.minimal.ui

/**
 * itemsIndexed 的默认 contentType：读取条目后返回 null。
 */
private class ItemContentTypeFunction<T : Any?> : (Int) -> Any? {
    private val items: List<T>

    constructor(items: List<T>) {
        this.items = items
    }

    override fun invoke(i: Int): Any? {
        // The element is read only for its bounds check, and its value is discarded.
        items[i]
        return null
    }
}
