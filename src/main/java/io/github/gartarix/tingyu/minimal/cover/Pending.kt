package io.github.gartarix.tingyu.minimal.cover

/**
 * Pending swipe: its direction together with the signature of the
 * cover entry it expects to land on.
 */
private data class Pending(val direction: DragDirection, val expected: String)
