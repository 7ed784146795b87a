/*
 * Moves the WebView onto a hardware layer while the lease is held and restores its starting layer
 * type on release; deferred work is posted to the next animation frame.
 */
package io.github.gartarix.tingyu.chrome

import android.view.View
import android.webkit.WebView

class WebSamplingLayer(private val web: WebView) {
    private val original = web.layerType
    private val lease = WebSamplingLease(
        acquire = { if (web.layerType != View.LAYER_TYPE_HARDWARE) web.setLayerType(View.LAYER_TYPE_HARDWARE, null) },
        release = { if (web.layerType != original) web.setLayerType(original, null) },
        afterFrame = { task -> web.postOnAnimation { task() } },
    )

    fun update(needed: Boolean) = lease.update(needed)
    fun close() = lease.close()
}
