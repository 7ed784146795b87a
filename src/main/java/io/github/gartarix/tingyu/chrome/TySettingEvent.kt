/*
 * Builds event keys by prefixing a node id, e.g. slide("a") gives "slide:a".
 */
package io.github.gartarix.tingyu.chrome

object TySettingEvent {
    fun set(nodeId: String) = "set:$nodeId"
    fun slide(nodeId: String) = "slide:$nodeId"
    fun submit(nodeId: String) = "submit:$nodeId"
    fun action(nodeId: String) = "act:$nodeId"
}
