/*
 * Direction of a cover drag: toward the next or previous entry.
 */
package io.github.gartarix.tingyu.minimal.cover

enum class DragDirection { NEXT, PREV }
