package io.github.gartarix.tingyu.chrome

/** Receives actions raised by native pages. */
fun interface NativePageActionListener {
    fun onAction(routeKey: String, sessionToken: String, targetKey: String, action: String, query: String, value: Double)
}
