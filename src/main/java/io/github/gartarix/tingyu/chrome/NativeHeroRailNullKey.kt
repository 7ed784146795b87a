/*
 * Stateless function object that ignores its argument and always returns null.
 */
package io.github.gartarix.tingyu.chrome

object NativeHeroRailNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
