package io.github.gartarix.tingyu.chrome

/** Cold-start cache entry: the model JSON text stored under a page or surface id. */
class NativeCachedPresentation(val id: String, val text: String)
