package io.github.gartarix.tingyu.start

import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.util.Collections

/**
 * Keeps every script the bridge sends to the page (replies and events), in order, answers each as a page whose
 * scripts return nothing, and keeps the frame that layout gives the WebView (Robolectric's WebView provider drops
 * it, leaving a 0×0 view).
 */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
  companion object {
    @JvmField val sent: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val viewSetFrame = MethodHandles.privateLookupIn(WebView::class.java, MethodHandles.lookup()).findSpecial(
      View::class.java, "setFrame", MethodType.methodType(Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
        Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType), WebView::class.java)
  }

  @RealObject private lateinit var webView: WebView

  @Implementation
  override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
    if (script != null) sent.add(script)
    super.evaluateJavascript(script, callback)
    // The page's scripts here return nothing, which a WebView reports as "null".
    if (callback != null) webView.post { callback.onReceiveValue("null") }
  }

  @Implementation
  protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean =
    viewSetFrame.invokeWithArguments(webView, left, top, right, bottom) as Boolean
}
